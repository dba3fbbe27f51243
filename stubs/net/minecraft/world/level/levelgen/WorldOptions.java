// Stand-in for Minecraft's WorldOptions (the host is not available here): seed and generation switches.
package net.minecraft.world.level.levelgen;

public record WorldOptions(long seed, boolean generateStructures, boolean generateBonusChest) {
}
