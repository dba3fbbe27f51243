// Stand-in for Minecraft's HolderLookup (the host is not available here): access to registries for
// serialisation (item stacks, block entities).
package net.minecraft.core;

public interface HolderLookup<T> {
    /**
     * Empty here; Minecraft's Provider looks up registries.
     */
    interface Provider {
    }
}
