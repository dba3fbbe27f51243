// Stand-in for Minecraft's Biome (the host is not available here): temperature, downfall and the features
// generated in it.
package net.minecraft.world.level.biome;

public final class Biome {
    private final float baseTemperature;
    private final float downfall;
    private final BiomeGenerationSettings generationSettings = new BiomeGenerationSettings();

    public Biome(float baseTemperature, float downfall) {
        this.baseTemperature = baseTemperature;
        this.downfall = downfall;
    }

    public float getBaseTemperature() {
        return baseTemperature;
    }

    public float getDownfall() {
        return downfall;
    }

    public boolean hasPrecipitation() {
        return downfall > 0;
    }

    public BiomeGenerationSettings getGenerationSettings() {
        return generationSettings;
    }
}
