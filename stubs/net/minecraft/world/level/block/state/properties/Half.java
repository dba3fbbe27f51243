// Stand-in for Minecraft's Half (the host is not available here).
package net.minecraft.world.level.block.state.properties;

public enum Half {
    TOP, BOTTOM
}
