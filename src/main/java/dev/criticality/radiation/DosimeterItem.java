/*
 * Reads the player's accumulated dose on use, classifies it with Dose.Stage, and sends one chat
 * line holding the dose and stage in a stage colour and the last measured dose-rate in the Geiger
 * counter's colour.
 */
package dev.criticality.radiation;

import dev.criticality.core.radiation.Dose;
import dev.criticality.platform.BaseItem;
import dev.criticality.util.Format;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * The dosimeter: reports how much radiation the player has absorbed (the accumulated <em>dose</em>)
 * along with the current ambient rate, as a readable readout rather than a clicking counter.
 * Using it prints the reading to chat.
 */
public class DosimeterItem extends BaseItem {

    public DosimeterItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // The reading is only built on the server, where Radiation keeps the dose and the measured
        // rates.
        if (!level.isClientSide) {
            double dose = Radiation.dose(player);
            Dose.Stage stage = Dose.Stage.of(dose);
            // Any stage past SICK falls to the default, so SEVERE and above all show red.
            ChatFormatting colour = switch (stage) {
                case NONE -> ChatFormatting.GREEN;
                case MILD -> ChatFormatting.YELLOW;
                case SICK -> ChatFormatting.GOLD;
                default -> ChatFormatting.RED;
            };
            // The lowercased stage name picks the key, so SICK reads
            // "item.criticality.dosimeter.stage.sick"; a rate of 5e-4 Sv/s is coloured yellow, and
            // false sends it to chat rather than the action bar.
            player.displayClientMessage(
                    Component.translatable("item.criticality.dosimeter.reading",
                            Component.literal(Format.dose(dose)).withStyle(colour),
                            Component.translatable("item.criticality.dosimeter.stage."
                                    + stage.name().toLowerCase(Locale.ROOT)).withStyle(colour),
                            Component.literal(Format.doseRate(Radiation.rate(player)))
                                    .withStyle(GeigerCounterItem.color(Radiation.rate(player)))),
                    false);
        }
        // Both sides report success, so the use goes through even though only the server sends the
        // message.
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide);
    }

    @Override
    protected void addTooltip(ItemStack stack, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.criticality.dosimeter.tooltip").withStyle(ChatFormatting.GRAY));
    }
}
