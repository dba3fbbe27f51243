package dev.criticality.client.sound;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import java.util.function.ToDoubleFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Keeps a looping machine sound playing for as long as a block entity wants
 * it, instead of restarting a one-shot every time its work wobbles a tick.
 *
 * Only one loop per block position and key is kept at a time. Each loop eases
 * toward the volume the block entity asks for every tick and stops itself once
 * it has faded out, so a machine that comes and goes never pops. The pitch
 * follows the block entity every tick as well.
 */
public final class MachineSounds {
    /**
     * Loops start only inside this distance; tick() lets them run out to 1.2 times its square
     * (about 26.3 blocks) before fading, so a player standing near the edge doesn't start and stop
     * the sound over and over.
     */
    private static final double HEARING_RANGE = 24.0;

    /**
     * Keyed by packed block position plus "/" plus key. Every loop() call first drops entries whose
     * loop has stopped or is no longer playing in the sound manager.
     */
    private static final Map<String, Loop> PLAYING = new HashMap<>();

    private MachineSounds() {
    }

    /**
     * Keep {@code sound} looping while {@code volume} stays above zero, the
     * caller supplies both as functions of itself so each machine decides
     * whether it is actually making noise outside of this call.
     * {@code pitch} runs alongside, per tick, so it can follow a continuous
     * level (a sensor reading, say) rather than only the thing that decides
     * whether the loop should exist.
     */
    public static void loop(BlockEntity owner, String key, Supplier<SoundEvent> sound,
            ToDoubleFunction<BlockEntity> volume, ToDoubleFunction<BlockEntity> pitch) {
        PLAYING.values().removeIf(l -> l.isStopped() || !Minecraft.getInstance().getSoundManager().isActive(l));
        double wanted = volume.applyAsDouble(owner);
        String id = owner.getBlockPos().asLong() + "/" + key;
        Loop existing = PLAYING.get(id);
        // A live loop for this id is left alone; its own tick() already follows volume and pitch.
        // A different block entity at the same position, such as a replaced block, counts as not
        // existing and gets a fresh loop.
        if (existing != null && !existing.isStopped() && existing.owner == owner) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // Below 0.001 counts as silent. No loop starts without a local player or while the block
        // is out of hearing range.
        if (wanted <= 0.001 || minecraft.player == null
                || minecraft.player.distanceToSqr(owner.getBlockPos().getCenter())
                        > HEARING_RANGE * HEARING_RANGE) {
            return;
        }
        Loop loop = new Loop(sound.get(), owner, volume, pitch);
        PLAYING.put(id, loop);
        minecraft.getSoundManager().play(loop);
    }

    private static final class Loop extends AbstractTickableSoundInstance {
        private final BlockEntity owner;
        private final ToDoubleFunction<BlockEntity> volumeOf;
        private final ToDoubleFunction<BlockEntity> pitchOf;
        private float level;

        Loop(SoundEvent sound, BlockEntity owner, ToDoubleFunction<BlockEntity> volumeOf,
                ToDoubleFunction<BlockEntity> pitchOf) {
            super(sound, SoundSource.BLOCKS, SoundInstance.createUnseededRandom());
            this.owner = owner;
            this.volumeOf = volumeOf;
            this.pitchOf = pitchOf;
            this.looping = true;
            this.delay = 0;
            this.x = owner.getBlockPos().getX() + 0.5;
            this.y = owner.getBlockPos().getY() + 0.5;
            this.z = owner.getBlockPos().getZ() + 0.5;
            // Starts near silent and eases up from level 0 in tick(), so a new loop fades in
            // rather than starting at full volume.
            this.volume = 0.01F;
            // Pitch is clamped to 0.5–2.0 here and on every tick.
            this.pitch = (float) Math.max(0.5, Math.min(2.0, pitchOf.applyAsDouble(owner)));
        }

        @Override
        public void tick() {
            Minecraft minecraft = Minecraft.getInstance();
            // Once the owner is removed, sits in another level, or is out of range, the target
            // drops to zero and the loop fades out instead of cutting off.
            boolean gone = owner.isRemoved() || minecraft.level == null
                    || owner.getLevel() != minecraft.level
                    || minecraft.player == null
                    || minecraft.player.distanceToSqr(owner.getBlockPos().getCenter())
                            > HEARING_RANGE * HEARING_RANGE * 1.2;
            float target = gone ? 0.0F : (float) Math.max(0.0, Math.min(1.0, volumeOf.applyAsDouble(owner)));
            // Each tick closes 15% of the remaining gap. From 0 toward 1 that gives 0.15, then
            // 0.2775, and so on, about 0.9 after 14 ticks.
            level += (target - level) * 0.15F;
            this.volume = Math.max(0.0F, level);
            this.pitch = (float) Math.max(0.5, Math.min(2.0, pitchOf.applyAsDouble(owner)));
            // Stops only when nothing is wanted and the eased level is already below 0.01, so
            // fading out always finishes before stop().
            if ((gone || target <= 0.001F) && level < 0.01F) {
                stop();
            }
        }
    }
}
