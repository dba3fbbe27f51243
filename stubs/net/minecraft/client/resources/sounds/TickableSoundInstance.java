// Stand-in for Minecraft's TickableSoundInstance (no audio here): a sound the sound manager ticks until it stops.
package net.minecraft.client.resources.sounds;

public interface TickableSoundInstance extends SoundInstance {
    boolean isStopped();

    void tick();
}
