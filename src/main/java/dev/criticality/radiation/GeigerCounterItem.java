package dev.criticality.radiation;

import dev.criticality.platform.BaseItem;
import dev.criticality.registry.ModSounds;
import dev.criticality.util.Format;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * While held, a Geiger counter reads the player's local dose-rate and clicks at a rate proportional
 * to it, so the crackle speeds up as the source gets hotter or closer, and falls silent (bar a rare
 * background tick) once you are clear. The readout also goes to the action bar.
 *
 * <p>The click is played with {@code playNotifySound}. Its timing is random, so it reads as
 * radioactivity rather than a metronome.</p>
 */
public class GeigerCounterItem extends BaseItem {

    /** Clicks per second for each microsievert per second of dose-rate. */
    private static final double COUNTS_PER_MICROSIEVERT = 2.0;

    public GeigerCounterItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        // Radiation.rate reads the server-side RATES map, so only a ServerPlayer is handled.
        if (level.isClientSide || !(entity instanceof ServerPlayer player)) {
            return;
        }
        // The meter only clicks while it is in a hand.
        if (player.getMainHandItem() != stack && player.getOffhandItem() != stack) {
            return;
        }

        double rate = Radiation.rate(player);
        // Counts per second at this rate; convert to clicks this tick (a tick is 1/20 s).
        double cps = rate * 1.0e6 * COUNTS_PER_MICROSIEVERT;
        // Example: 1e-5 Sv/s is 10 µSv/s, giving 20 counts per second and 1 click per tick.
        double clicksPerTick = cps / 20.0;

        // Above one click per tick, a click plays every tick. Volume starts at 0.35 and rises 0.1
        // per decade; it reaches the 1.0 cap at 10^6.5 clicks per tick.
        if (clicksPerTick > 1.0) {
            // More than one click per tick: click every tick, louder as it climbs.
            float volume = (float) Math.min(1.0, 0.35 + 0.1 * Math.log10(clicksPerTick));
            player.playNotifySound(ModSounds.GEIGER_CLICK.get(), SoundSource.PLAYERS, volume,
                    0.9f + player.getRandom().nextFloat() * 0.3f);
        } else if (player.getRandom().nextDouble() < 1.0 - Math.exp(-clicksPerTick)) {
            // Otherwise click with the chance of at least one count this tick.
            player.playNotifySound(ModSounds.GEIGER_CLICK.get(), SoundSource.PLAYERS, 0.35f,
                    0.85f + player.getRandom().nextFloat() * 0.3f);
        }

        // The numeric readout on the action bar, every half second.
        if (player.tickCount % 10 == 0) {
            // true sends the message to the action bar. With tickCount % 10 it refreshes twice a
            // second.
            player.displayClientMessage(
                    Component.translatable("item.criticality.geiger_counter.reading",
                            Component.literal(Format.doseRate(rate)).withStyle(color(rate))),
                    true);
        }
    }

    /** Green when clean, through yellow and gold, to red once the dose-rate is high. */
    static ChatFormatting color(double rate) {
        // Rate thresholds are in Sv/s, one colour step per two decades. The background of 1e-7
        // falls in green.
        if (rate < 1.0e-5) {
            return ChatFormatting.GREEN;
        }
        if (rate < 1.0e-3) {
            return ChatFormatting.YELLOW;
        }
        if (rate < 1.0e-1) {
            return ChatFormatting.GOLD;
        }
        return ChatFormatting.RED;
    }

    @Override
    protected void addTooltip(ItemStack stack, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.criticality.geiger_counter.tooltip").withStyle(ChatFormatting.GRAY));
    }
}
