// Stand-in for Minecraft's ServerPlayerGameMode (the host is not available here): the server's handling of a
// player's use of a block with one hand, as a click on a block arrives there.
package net.minecraft.server.level;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class ServerPlayerGameMode {
    /**
     * The block with the held stack, then (main hand, when passed on) the block alone, then the stack on
     * the block. Sneaking with anything in either hand skips the block's own use.
     */
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand,
                                       BlockHitResult hit) {
        // No spectator or cooldown handling here; Minecraft lets spectators only open block menus
        // and passes on items that are cooling down.
        return use(player, level, stack, hand, hit);
    }

    /** The same handling on either side; the stand-in client runs it before sending the use on. */
    public static InteractionResult use(Player player, Level level, ItemStack stack, InteractionHand hand,
                                        BlockHitResult hit) {
        BlockState state = level.getBlockState(hit.getBlockPos());
        boolean holding = !player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty();
        if (!(player.isShiftKeyDown() && holding)) {
            ItemInteractionResult withItem = state.useItemOn(stack, level, player, hand, hit);
            if (withItem.consumesAction()) return withItem.result();
            if (withItem == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == InteractionHand.MAIN_HAND) {
                InteractionResult alone = state.useWithoutItem(level, player, hit);
                if (alone.consumesAction()) return alone;
            }
        }
        if (stack.isEmpty()) return InteractionResult.PASS;
        // Creative players lose items here; Minecraft restores their stack count after this use.
        return stack.useOn(new UseOnContext(player, hand, hit));
    }
}
