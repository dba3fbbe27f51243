// Stand-in for Minecraft's Mirror (the host is not available here).
package net.minecraft.world.level.block;

public enum Mirror {
    NONE, LEFT_RIGHT, FRONT_BACK;
}
