/*
 * Keeps saved values in memory in a hash map: doubles are boxed, and arrays are cloned both when
 * stored and when read, so no caller shares an array with the map. A key that is missing, or holds
 * the other type, reads as 0.0 or null.
 */
package dev.criticality.core.state;

import java.util.HashMap;
import java.util.Map;

/** State kept in memory. */
public final class MapState implements State {
    private final Map<String, Object> values = new HashMap<>();

    @Override
    public boolean contains(String key) {
        return values.containsKey(key);
    }

    @Override
    public double getDouble(String key) {
        return values.get(key) instanceof Double d ? d : 0.0;
    }

    @Override
    public void putDouble(String key, double value) {
        values.put(key, value);
    }

    @Override
    public double[] getDoubles(String key) {
        return values.get(key) instanceof double[] array ? array.clone() : null;
    }

    @Override
    public void putDoubles(String key, double[] array) {
        values.put(key, array.clone());
    }
}
