// Stand-in for Minecraft's BiomeGenerationSettings (the host is not available here): placed features per
// generation step (the stand-in generates no terrain; the lists only record what would be generated).
package net.minecraft.world.level.biome;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public class BiomeGenerationSettings {
    /** One list per generation step, in the host's step order (underground ores is step 6). */
    private final List<List<Holder<PlacedFeature>>> features = new ArrayList<>();

    BiomeGenerationSettings() {
        for (int i = 0; i < 11; i++) features.add(new ArrayList<>());
    }

    public List<List<Holder<PlacedFeature>>> features() {
        return Collections.unmodifiableList(features);
    }

    /** Adds a feature to a step (what a biome modifier does). */
    public void addFeature(int step, Holder<PlacedFeature> feature) {
        // The game's settings are fixed once built and offer no such method.
        features.get(step).add(feature);
    }
}
