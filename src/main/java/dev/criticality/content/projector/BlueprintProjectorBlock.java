package dev.criticality.content.projector;

import dev.criticality.content.machine.MachineBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The blueprint projector. Used with a blueprint in hand it loads that drawing (handing back the one
 * it held); any other use opens its menu.
 * The projection runs away from its front.
 */
public class BlueprintProjectorBlock extends MachineBlock {

    public BlueprintProjectorBlock(BlockBehaviour.Properties properties) {
        // A lambda, so the projector's type is read from the registry only once it is needed.
        super(properties, () -> ModProjector.BLUEPRINT_PROJECTOR_TYPE.get());
    }

    @Override
    protected InteractionResult onUse(BlockState state, Level level, BlockPos pos, Player player,
                                      InteractionHand hand, BlockHitResult hit) {
        ItemStack held = player.getItemInHand(hand);
        // An empty hand or any other item takes the machine's usual path: fluids first, then the
        // menu.
        if (!(held.getItem() instanceof BlueprintItem)) return super.onUse(state, level, pos, player, hand, hit);
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof BlueprintProjectorBlockEntity projector) {
            // One drawing goes in; the one it held comes back to the player.
            ItemStack old = projector.setDrawing(held.split(1));
            // The old drawing goes to the inventory, or drops from the player when the inventory
            // is full.
            if (!old.isEmpty() && !player.getInventory().add(old)) player.drop(old, false);
        }
        // Success on both sides, even if no projector was found, so the click is used up.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
