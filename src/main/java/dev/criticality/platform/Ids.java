package dev.criticality.platform;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

/** Resource ids, made the one way this game version accepts. */
public final class Ids {
    private Ids() {}

    /** The id {@code namespace:path}. */
    public static ResourceLocation of(String namespace, String path) {
        // Throws on an invalid namespace or path, unlike tryParse.
        return ResourceLocation.fromNamespaceAndPath(namespace, path);
    }

    /** The id a string names, or {@code null} when it is not a valid id; never throws. */
    public static @Nullable ResourceLocation tryParse(String id) {
        // Returns null instead of throwing for a malformed string.
        return ResourceLocation.tryParse(id);
    }
}
