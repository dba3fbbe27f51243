package dev.criticality.reactor;

import dev.criticality.platform.BaseItem;
import dev.criticality.platform.ItemData;

import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * One fuel rod. Carries its enrichment quality and burnup in its item data, and becomes the spent
 * form it names once consumed. Fresh rods carry no data so that they stack together.
 */
public class FuelElementItem extends BaseItem {

    /** Consumed at or above this. */
    public static final double SPENT = 1.0;

    private static final String ENRICHMENT = "Enrichment";
    private static final String BURNUP = "Burnup";

    private final double enrichmentPercent;
    @Nullable private Supplier<? extends Item> spentForm;

    public FuelElementItem(Item.Properties properties, double enrichmentPercent) {
        super(properties);
        this.enrichmentPercent = enrichmentPercent;
    }

    public FuelElementItem spentForm(Supplier<? extends Item> item) {
        this.spentForm = item;
        return this;
    }

    /**
     * One fuel rod of the given quality and burnup; a fully burnt rod becomes the spent form if
     * one is set.
     */
    public ItemStack create(double quality, double burnupFraction) {
        // Spent rods with no spent form stay as this item, carrying burnup of 1.0 or more.
        if (burnupFraction >= SPENT && spentForm != null) {
            return new ItemStack(spentForm.get());
        }
        ItemStack stack = new ItemStack(this);
        // Only rods that differ from fresh full quality get data, so fresh rods keep stacking
        // together.
        if (quality != 1.0 || burnupFraction > 0.0) {
            ItemData.update(
                    stack,
                    tag -> {
                        tag.putDouble(ENRICHMENT, quality);
                        tag.putDouble(BURNUP, burnupFraction);
                    });
        }
        return stack;
    }

    /** The quality this rod was made with; rods without data are 1.0. */
    public static double quality(ItemStack stack) {
        CompoundTag tag = ItemData.read(stack);
        // Quality defaults to 1.0 only when the key is absent, matching create writing no data for
        // fresh rods.
        return tag.contains(ENRICHMENT) ? tag.getDouble(ENRICHMENT) : 1.0;
    }

    public static double burnup(ItemStack stack) {
        // Absent burnup reads as 0; negative stored values clamp to 0 so they display as fresh.
        return Math.max(0.0, ItemData.read(stack).getDouble(BURNUP));
    }

    @Override
    protected void addTooltip(ItemStack stack, List<Component> tooltip, TooltipFlag flag) {
        double burnup = burnup(stack);
        tooltip.add(
                Component.translatable(
                                "item.criticality.fuel_element.enrichment",
                                String.format(Locale.ROOT, "%.1f%%", enrichmentPercent * quality(stack)))
                        .withStyle(ChatFormatting.GRAY));
        if (burnup >= SPENT) {
            tooltip.add(
                    Component.translatable("item.criticality.fuel_element.spent")
                            .withStyle(ChatFormatting.RED));
        } else if (burnup > 0.0) {
            tooltip.add(
                    Component.translatable(
                                    "item.criticality.fuel_element.burnup",
                                    String.format(Locale.ROOT, "%.0f%%", burnup * 100.0))
                            .withStyle(ChatFormatting.GOLD));
        } else {
            tooltip.add(
                    Component.translatable("item.criticality.fuel_element.fresh")
                            .withStyle(ChatFormatting.GREEN));
        }
        tooltip.add(
                Component.translatable(usageKey()).withStyle(ChatFormatting.DARK_GRAY));
    }

    /**
     * Subclasses override this to change only the last tooltip line.
     */
    protected String usageKey() {
        return "item.criticality.fuel_element.usage";
    }
}
