// Stand-in for NeoForge's ModList (the host is not available here): the ids of the loaded mods
// (the host's own and the one the launcher loaded).
package net.neoforged.fml;

import java.util.LinkedHashSet;
import java.util.Set;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Set<String> loaded = new LinkedHashSet<>(Set.of("minecraft", "neoforge"));

    private ModList() {
    }

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }

    /** Ids of the loaded mods, the host's first. */
    public Set<String> ids() {
        return java.util.Collections.unmodifiableSet(loaded);
    }

    /** Called by the launcher for the mod it loads. */
    public void add(String modId) {
        loaded.add(modId);
    }
}
