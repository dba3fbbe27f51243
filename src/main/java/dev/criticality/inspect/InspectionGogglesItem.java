package dev.criticality.inspect;

import dev.criticality.platform.BaseItem;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Inspection goggles: worn on the head, they show the state of whatever block the wearer looks at.
 * Using them puts them on, swapping with whatever the head slot held.
 */
public class InspectionGogglesItem extends BaseItem {

    public InspectionGogglesItem(Item.Properties properties) {
        super(properties);
    }

    /** Whether {@code player} may read blocks: true while the goggles are worn. */
    public static boolean canInspect(Player player) {
        // Only the head slot counts; goggles held in a hand do not.
        return player.getItemBySlot(EquipmentSlot.HEAD).getItem() instanceof InspectionGogglesItem;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        ItemStack worn = player.getItemBySlot(EquipmentSlot.HEAD);
        // The same pair already on: nothing to swap.
        if (ItemStack.matches(held, worn)) return InteractionResultHolder.fail(held);
        // Copies keep the head slot and the hand from sharing one stack object. An empty head slot
        // leaves the hand empty.
        player.setItemSlot(EquipmentSlot.HEAD, held.copy());
        ItemStack inHand = worn.copy();
        player.setItemInHand(hand, inHand);
        // Success on the client (the arm swings), consume on the server.
        return InteractionResultHolder.sidedSuccess(inHand, level.isClientSide());
    }
}
