// Stand-in for Minecraft's ClickType (the host is not available here): what a click on a menu slot does.
package net.minecraft.world.inventory;

/**
 * Only two of Minecraft's click types.
 */
public enum ClickType {
    PICKUP,
    QUICK_MOVE
}
