// Stand-in for Minecraft's SimpleSoundInstance (no audio here): a one-shot sound, e.g. a UI click.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class SimpleSoundInstance extends AbstractSoundInstance {
    public SimpleSoundInstance(SoundEvent sound, SoundSource source, float volume, float pitch, RandomSource random,
            double x, double y, double z) {
        super(sound, source, random);
        this.volume = volume;
        this.pitch = pitch;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** A sound heard the same wherever the listener is, at full volume. */
    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch) {
        // Full volume here; Minecraft's forUI plays at 0.25.
        return new SimpleSoundInstance(sound, SoundSource.MASTER, 1.0F, pitch, SoundInstance.createUnseededRandom(),
                0.0, 0.0, 0.0);
    }
}
