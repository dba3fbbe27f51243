package dev.criticality.sound;

import java.util.function.Supplier;
import java.util.function.ToDoubleFunction;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * A seam through which block entities start looping sounds.
 *
 * <p>Until a player is installed, looping does nothing, so code that runs on a
 * server can call it freely.
 */
public final class SoundHooks {

    /** Plays the loops; a no-op until one is installed. */
    public interface LoopPlayer {
        /**
         * The key is how the player tells one loop from another on the same owner; volume and
         * pitch are read through the functions rather than passed as numbers, so the player can
         * re-read them while the loop runs.
         */
        void loop(BlockEntity owner,
                  String key,
                  Supplier<SoundEvent> sound,
                  ToDoubleFunction<BlockEntity> volume,
                  ToDoubleFunction<BlockEntity> pitch);
    }

    /**
     * Starts as a lambda that ignores every call, so loop never has to check whether a player has
     * been installed.
     */
    private static LoopPlayer player = (owner, key, sound, volume, pitch) -> {
        // Nothing is installed, so there is nothing to play.
    };

    private SoundHooks() {
    }

    /**
     * Wires in the player that handles every later loop.
     */
    public static void install(final LoopPlayer implementation) {
        // Replaces whatever was installed before; each call wins over the last, and every later
        // loop goes to this one.
        player = implementation;
    }

    /**
     * Hands a looping sound from {@code owner} to the installed player, with
     * its volume and pitch read from the block entity through the given
     * functions.
     *
     * <p>{@code key} names the loop, so a block entity with more than one can
     * keep them apart.
     */
    @SuppressWarnings("unchecked")
    public static <T extends BlockEntity> void loop(final T owner,
                                                    final String key,
                                                    final Supplier<SoundEvent> sound,
                                                    final ToDoubleFunction<T> volume,
                                                    final ToDoubleFunction<T> pitch) {
        // The player is told about block entities in general; the two
        // functions are only ever handed this owner.
        final ToDoubleFunction<BlockEntity> volumeOf = be -> volume.applyAsDouble((T) be);
        // The unchecked cast holds because the player is only meant to pass back the owner it was
        // given, which is a T.
        final ToDoubleFunction<BlockEntity> pitchOf = be -> pitch.applyAsDouble((T) be);
        player.loop(owner, key, sound, volumeOf, pitchOf);
    }
}
