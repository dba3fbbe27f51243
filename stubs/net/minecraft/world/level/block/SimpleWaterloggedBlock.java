// Stand-in for Minecraft's SimpleWaterloggedBlock (the host is not available here): marks a block that can
// hold water through its WATERLOGGED property (the block itself reports the water in getFluidState).
package net.minecraft.world.level.block;

/**
 * Empty here; Minecraft's interface also adds bucket pickup and placing of water.
 */
public interface SimpleWaterloggedBlock {
}
