// Stand-in for Minecraft's LevelRenderer (no rendering here): the packed light a renderer lights its faces with.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class LevelRenderer {
    /** Full block and sky light, packed as block | sky << 16 (each 0..15 times 16). */
    private static final int FULL_BRIGHT = 0xF000F0;

    private LevelRenderer() {
    }

    /** The light at {@code pos}; nothing is lit here, so every position is fully bright. */
    public static int getLightColor(Level level, BlockPos pos) {
        return FULL_BRIGHT;
    }
}
