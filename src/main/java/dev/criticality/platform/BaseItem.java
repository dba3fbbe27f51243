/*
 * Gives items an addTooltip hook that appendHoverText forwards to, leaving out the tooltip
 * context. A subclass overrides addTooltip to add tooltip lines; with no override, nothing is
 * added.
 */
package dev.criticality.platform;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * The common superclass for all Criticality items.
 */
public class BaseItem extends Item
{
    public BaseItem(Properties properties)
    {
        super(properties);
    }

    /**
     * Appends tooltip lines.
     */
    protected void addTooltip(ItemStack stack, List<Component> tooltip, TooltipFlag flag)
    {
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
            List<Component> tooltip, TooltipFlag flag)
    {
        this.addTooltip(stack, tooltip, flag);
    }
}
