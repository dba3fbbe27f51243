/*
 * Makes the operator's manual an item that opens the manual screen when used and adds a grey
 * translated tooltip line.
 */
package dev.criticality.content.tool;

import dev.criticality.platform.BaseItem;
import dev.criticality.util.ClientActions;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/** Opens the operator's manual on the client when used. */
public class OperatorsManualItem extends BaseItem {
    public OperatorsManualItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // Only the client opens the screen. The server does no work beyond returning the result.
        if (level.isClientSide) {
            ClientActions.openManual();
        }
        // sidedSuccess reports SUCCESS on the client and CONSUME on the server, and the held stack
        // is returned as it was, so using the manual never uses it up.
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide);
    }

    @Override
    protected void addTooltip(ItemStack stack, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.criticality.operators_manual.tooltip").withStyle(ChatFormatting.GRAY));
    }
}
