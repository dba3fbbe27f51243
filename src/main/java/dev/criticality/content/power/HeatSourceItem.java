/*
 * Defines radioisotope heat-source items whose decay clock starts the first time a server ticks
 * them in an inventory. inventoryTick calls stamp, which writes the game time under the Made key
 * only once. activity measures the stack's age from that stamp and passes it to Betavoltaic.decay,
 * and the client tooltip shows that fraction as a percentage. Radiation strength depends only on
 * isotope and stack size and does not use the decay.
 */
package dev.criticality.content.power;

import dev.criticality.client.ClientLevelAccess;
import dev.criticality.core.power.Betavoltaic;
import dev.criticality.platform.BaseItem;
import dev.criticality.platform.ItemData;
import dev.criticality.platform.Platform;
import dev.criticality.radiation.RadioactiveItem;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * Radioisotope heat source. It is stamped with the game time when first held
 * in the world and its activity halves over each half-life of its isotope.
 */
public class HeatSourceItem extends BaseItem implements RadioactiveItem {
    /**
     * Item-data key that holds the stamp's game time; whether the key is present is what decides
     * if a stack counts as stamped.
     */
    private static final String MADE = "Made";

    /**
     * Each constant sets a half-life, an electric figure and a per-item radiation strength for
     * every item built with it.
     */
    public enum Isotope {
        STRONTIUM_90(28.8, 3000, 0.3),
        AMERICIUM_241(432.2, 1000, 0.05);

        /** Half-life in game days (24000 ticks each). */
        public final double halfLifeDays;
        public final double electric;
        /** Radiation strength per item. */
        public final double strength;

        Isotope(double halfLifeDays, double electric, double strength) {
            this.halfLifeDays = halfLifeDays;
            this.electric = electric;
            this.strength = strength;
        }
    }

    private final Isotope isotope;

    public HeatSourceItem(Item.Properties properties, Isotope isotope) {
        super(properties);
        this.isotope = isotope;
    }

    public Isotope isotope() {
        return isotope;
    }

    /** Records the creation time once; later calls keep the first stamp. */
    public static void stamp(ItemStack stack, long gameTime) {
        if (!ItemData.read(stack).contains(MADE)) {
            ItemData.update(stack, tag -> tag.putLong(MADE, gameTime));
        }
    }

    /** Activity as a fraction of the stamped strength: 1.0 fresh, halving
    * each half-life. An unstamped stack reads full. */
    public double activity(ItemStack stack, long gameTime) {
        if (!ItemData.read(stack).contains(MADE)) {
            return 1.0;
        }
        // Clamped at zero so that a stamp ahead of the current time, such as a stamp of 5000 read
        // at time 4000, reads as fresh instead of giving a negative age.
        long age = Math.max(0, gameTime - ItemData.read(stack).getLong(MADE));
        // Age is counted in ticks while the half-life is in days, and both are passed to decay as
        // they are.
        return Betavoltaic.decay(1.0, age, isotope.halfLifeDays);
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        // Stamping runs only on the server, so the saved stamp comes from the server clock; calls
        // after the first leave the stamp unchanged.
        if (!level.isClientSide) {
            stamp(stack, level.getGameTime());
        }
    }

    @Override
    public double strength(ItemStack stack) {
        // For example, a Strontium-90 stack of count 1 gives 0.3 × 1 = 0.3.
        return isotope.strength * stack.getCount();
    }

    @Override
    protected void addTooltip(ItemStack stack, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.criticality.heat_source.tooltip",
                String.format(Locale.ROOT, "%.1f", isotope.halfLifeDays)).withStyle(ChatFormatting.GRAY));
        Level level = clientLevel();
        // The activity line needs both a client level, for the current time, and a stamp; an
        // unstamped stack shows only the half-life line, formatted like 28.8.
        if (level != null && ItemData.read(stack).contains(MADE)) {
            tooltip.add(Component.translatable("item.criticality.heat_source.activity",
                    String.format(Locale.ROOT, "%.0f%%", 100.0 * activity(stack, level.getGameTime())))
                    .withStyle(ChatFormatting.DARK_GREEN));
        }
    }

    @Nullable
    private static Level clientLevel() {
        // Null when not on the physical client, which hides the activity line there.
        return Platform.isPhysicalClient() ? ClientLevelAccess.level() : null;
    }
}
