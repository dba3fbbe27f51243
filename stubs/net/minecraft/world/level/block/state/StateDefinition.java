// Stand-in for Minecraft's StateDefinition (the host is not available here): the properties of a block
// and every combination of their values, each combination one shared state object.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S> {
    /** Makes the state with the given index (values encoded mixed-radix, first property varies slowest). */
    public interface Factory<O, S> {
        S create(O owner, StateDefinition<O, S> definition, int index);
    }

    private final List<Property<?>> properties;
    private final Map<Property<?>, Integer> slot = new IdentityHashMap<>();
    private final Map<String, Property<?>> byName = new LinkedHashMap<>();
    private final int[] stride;
    private final List<S> states;

    private StateDefinition(O owner, List<Property<?>> properties, Factory<O, S> factory) {
        this.properties = List.copyOf(properties);
        this.stride = new int[properties.size()];
        int count = 1;
        for (int i = properties.size() - 1; i >= 0; i--) {
            stride[i] = count;
            count *= properties.get(i).getPossibleValues().size();
        }
        for (int i = 0; i < properties.size(); i++) {
            slot.put(properties.get(i), i);
            byName.put(properties.get(i).getName(), properties.get(i));
        }
        List<S> all = new ArrayList<>(count);
        for (int i = 0; i < count; i++) all.add(factory.create(owner, this, i));
        this.states = Collections.unmodifiableList(all);
    }

    public S any() {
        return states.get(0);
    }

    public List<S> getPossibleStates() {
        return states;
    }

    public Collection<Property<?>> getProperties() {
        return properties;
    }

    public Property<?> getProperty(String name) {
        return byName.get(name);
    }

    // ---- used by BlockState ----

    /** Position of a property in this definition, -1 when absent. */
    public int slotOf(Property<?> property) {
        Integer i = slot.get(property);
        return i == null ? -1 : i;
    }

    public Object valueAt(int index, int slot) {
        Property<?> p = properties.get(slot);
        return p.getPossibleValues().get((index / stride[slot]) % p.getPossibleValues().size());
    }

    public S with(int index, int slot, int valueIndex) {
        Property<?> p = properties.get(slot);
        int current = (index / stride[slot]) % p.getPossibleValues().size();
        return states.get(index + (valueIndex - current) * stride[slot]);
    }

    public static class Builder<O, S> {
        private final O owner;
        private final List<Property<?>> properties = new ArrayList<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        public Builder<O, S> add(Property<?>... props) {
            for (Property<?> p : props) {
                for (Property<?> q : properties) {
                    // This stub rejects only duplicate names. Minecraft also rejects badly formed
                    // property or value names and properties with fewer than two values.
                    if (q.getName().equals(p.getName())) {
                        throw new IllegalArgumentException("duplicate property " + p.getName() + " on " + owner);
                    }
                }
                properties.add(p);
            }
            return this;
        }

        public StateDefinition<O, S> create(Factory<O, S> factory) {
            return new StateDefinition<>(owner, properties, factory);
        }
    }
}
