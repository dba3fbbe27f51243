// Stand-in for Minecraft's RenderType (no rendering here): a named batch key, one instance per name and texture.
package net.minecraft.client.renderer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

public final class RenderType {
    private static final Map<String, RenderType> TYPES = new ConcurrentHashMap<>();

    private final String name;

    private RenderType(String name) {
        this.name = name;
    }

    private static RenderType named(String name) {
        return TYPES.computeIfAbsent(name, RenderType::new);
    }

    /** Additive, untextured: position and colour only. */
    public static RenderType lightning() {
        return named("lightning");
    }

    public static RenderType entityCutout(ResourceLocation texture) {
        return named("entity_cutout[" + texture + "]");
    }

    public static RenderType entityTranslucentCull(ResourceLocation texture) {
        return named("entity_translucent_cull[" + texture + "]");
    }

    @Override
    public String toString() {
        return name;
    }
}
