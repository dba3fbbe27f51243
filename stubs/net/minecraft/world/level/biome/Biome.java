// Stand-in for Minecraft's Biome (the host is not available here): temperature and the features
// generated in it.
package net.minecraft.world.level.biome;

public final class Biome {
    private final float baseTemperature;
    private final BiomeGenerationSettings generationSettings = new BiomeGenerationSettings();

    public Biome(float baseTemperature) {
        this.baseTemperature = baseTemperature;
    }

    public float getBaseTemperature() {
        return baseTemperature;
    }

    public BiomeGenerationSettings getGenerationSettings() {
        return generationSettings;
    }
}
