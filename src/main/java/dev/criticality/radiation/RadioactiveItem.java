package dev.criticality.radiation;

import net.minecraft.world.item.ItemStack;

/**
 * An item that reports its own source strength rather than relying on the tags. Other items fall back
 * to the tags and the spent-fuel check in {@link Radiation#strength}.
 */
public interface RadioactiveItem {

    /** The stack's source strength (0 if inert). */
    double strength(ItemStack stack);
}
