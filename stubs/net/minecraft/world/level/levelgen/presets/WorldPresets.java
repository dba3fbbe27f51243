// Stand-in for Minecraft's WorldPresets (the host is not available here): preset keys, registered.
package net.minecraft.world.level.levelgen.presets;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Only the FLAT key exists here, and it is put into a built-in registry with a name-only preset
 * when the class loads, while Minecraft defines more preset keys and loads presets as data.
 */
public final class WorldPresets {
    private WorldPresets() {}

    public static final ResourceKey<WorldPreset> FLAT = register("flat");

    private static ResourceKey<WorldPreset> register(String name) {
        ResourceKey<WorldPreset> key = ResourceKey.create(Registries.WORLD_PRESET, ResourceLocation.withDefaultNamespace(name));
        Registry.register(BuiltInRegistries.registry(Registries.WORLD_PRESET), key, new WorldPreset(name));
        return key;
    }
}
