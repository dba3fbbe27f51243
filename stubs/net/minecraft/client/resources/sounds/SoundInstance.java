// Stand-in for Minecraft's SoundInstance (no audio here): what a playing sound is, where and how loud.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

public interface SoundInstance {
    ResourceLocation getLocation();

    boolean isLooping();

    float getVolume();

    static RandomSource createUnseededRandom() {
        return RandomSource.create();
    }
}
