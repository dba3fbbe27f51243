// Stand-in for Minecraft's TooltipFlag (the host is not available here).
package net.minecraft.world.item;

/**
 * Declares no methods here; vanilla's says whether advanced tooltips are shown.
 */
public interface TooltipFlag {
}
