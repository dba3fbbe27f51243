// Stand-in for Minecraft's DeltaTracker (the host is not available here): the partial tick of a frame.
package net.minecraft.client;

@FunctionalInterface
public interface DeltaTracker {
    /** A frame drawn exactly on a tick. */
    DeltaTracker ZERO = ignoreFrozen -> 0f;

    float getGameTimeDeltaPartialTick(boolean ignoreFrozen);
}
