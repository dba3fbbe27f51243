package dev.criticality.multiblock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The registry of all blueprints, in registration order. */
public final class Blueprints {

    private Blueprints() {}

    private static final List<Blueprint> ALL = new ArrayList<>();

    public static Blueprint register(Blueprint blueprint) {
        ALL.add(blueprint);
        return blueprint;
    }

    public static List<Blueprint> all() {
        return Collections.unmodifiableList(ALL);
    }

    /** Looked up by id; an unknown id falls back to the first blueprint. */
    public static Blueprint byId(String id) {
        for (Blueprint blueprint : ALL) {
            if (blueprint.id().equals(id)) {
                return blueprint;
            }
        }
        // Throws when nothing is registered yet.
        return ALL.get(0);
    }

    /** The next design, in registration order, wrapping. */
    public static Blueprint after(Blueprint current) {
        // Wraps to the first after the last; an unregistered blueprint has index -1 and also
        // yields the first. Divides by zero if the list is empty.
        return ALL.get((ALL.indexOf(current) + 1) % ALL.size());
    }
}
