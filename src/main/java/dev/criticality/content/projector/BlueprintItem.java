/*
 * Defines the item form of a multiblock design, which stores only a design id and looks the design
 * up from Blueprints whenever needed; its tooltip shows the design's width, height, depth and
 * entry count followed by a usage line.
 */
package dev.criticality.content.projector;

import dev.criticality.multiblock.Blueprint;
import dev.criticality.multiblock.Blueprints;
import dev.criticality.platform.BaseItem;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/** A blueprint item carries only the id of the design it holds. */
public class BlueprintItem extends BaseItem {
    private final String blueprintId;

    public BlueprintItem(Item.Properties properties, String blueprintId) {
        super(properties);
        this.blueprintId = blueprintId;
    }

    public String blueprintId() {
        return blueprintId;
    }

    /**
     * The design is looked up on every call rather than cached, so the item always reflects what
     * Blueprints returns for the id.
     */
    public Blueprint blueprint() {
        return Blueprints.byId(blueprintId);
    }

    @Override
    protected void addTooltip(ItemStack stack, List<Component> tooltip, TooltipFlag flag) {
        Blueprint blueprint = blueprint();
        tooltip.add(Component.translatable("item.criticality.blueprint.size",
                blueprint.width(), blueprint.height(), blueprint.depth(), blueprint.entries().size())
                .withStyle(ChatFormatting.AQUA));
        tooltip.add(Component.translatable("item.criticality.blueprint.usage").withStyle(ChatFormatting.GRAY));
    }
}
