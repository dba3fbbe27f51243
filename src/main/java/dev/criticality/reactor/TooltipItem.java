/*
 * Defines an item whose tooltip gets one gray line, translated from its description id plus
 * ".tooltip", by overriding the addTooltip hook that BaseItem declares.
 */
package dev.criticality.reactor;

import dev.criticality.platform.BaseItem;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/** A plain item with one gray tooltip line, keyed {@code <its description id>.tooltip}. */
public class TooltipItem extends BaseItem {

    public TooltipItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    protected void addTooltip(ItemStack stack, List<Component> tooltip, TooltipFlag flag) {
        // For an item with description id item.criticality.foo, the key is
        // item.criticality.foo.tooltip; a key with no translation shows as the key itself.
        tooltip.add(Component.translatable(getDescriptionId() + ".tooltip").withStyle(ChatFormatting.GRAY));
    }
}
