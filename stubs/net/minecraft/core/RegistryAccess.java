// Stand-in for Minecraft's RegistryAccess (the host is not available here): every registry by key,
// served from BuiltInRegistries (data-driven ones are made there on first use).
package net.minecraft.core;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    /** The one registry set of this process. */
    Frozen BUILTIN = new Frozen() {
    };

    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        // Unknown keys get a new empty registry here; Minecraft's method throws.
        return BuiltInRegistries.registry(key);
    }

    interface Frozen extends RegistryAccess {
    }
}
