// Stand-in for Minecraft's HolderLookup (the host is not available here): access to registries for
// serialisation (item stacks, block entities).
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;

public interface HolderLookup<T> {
    interface Provider {
        <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key);

        default <E> Registry<E> lookupOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
            return this.<E>lookup(key).orElseThrow(() -> new IllegalStateException("Missing registry " + key));
        }
    }
}
