// Stand-in for Minecraft's Biomes (the host is not available here): biome keys, with the biomes the
// stand-in knows registered in the biome registry (temperatures are the game's values).
package net.minecraft.world.level.biome;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class Biomes {
    private Biomes() {}

    public static final ResourceKey<Biome> PLAINS = register("plains", 0.8F);
    public static final ResourceKey<Biome> DESERT = register("desert", 2.0F);
    public static final ResourceKey<Biome> SNOWY_PLAINS = register("snowy_plains", 0.0F);
    public static final ResourceKey<Biome> NETHER_WASTES = register("nether_wastes", 2.0F);

    private static ResourceKey<Biome> register(String name, float temperature) {
        ResourceKey<Biome> key = ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace(name));
        // The game's Biomes holds only keys; the biomes themselves come from data.
        Registry.register(BuiltInRegistries.registry(Registries.BIOME), key, new Biome(temperature));
        return key;
    }
}
