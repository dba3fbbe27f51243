package dev.criticality.core.state;

/**
 * Saved state of a core model, as keyed numbers. {@link MapState} keeps it in memory; the game side
 * keeps it in a compound tag. Absent keys read as zero, or as null for arrays.
 */
public interface State {

    /**
     * Lets a loader tell an absent key from a saved zero, since getDouble reads both as zero.
     */
    boolean contains(String key);

    double getDouble(String key);

    void putDouble(String key, double value);

    /** A copy of the saved array, or null when the key is absent. */
    double[] getDoubles(String key);

    void putDoubles(String key, double[] values);

    /** Copies the saved array into {@code into}, as far as both reach; leaves the rest as it is. */
    default void readInto(String key, double[] into) {
        double[] saved = getDoubles(key);
        // A saved array of another length still loads: a shorter one leaves the tail of into, a
        // longer one is cut.
        if (saved != null) System.arraycopy(saved, 0, into, 0, Math.min(saved.length, into.length));
    }
}
