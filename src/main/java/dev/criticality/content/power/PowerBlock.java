package dev.criticality.content.power;

import dev.criticality.content.machine.MachineBlock;
import dev.criticality.content.machine.MachineBlockEntity;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Machine block for the power machines, with an optional custom shape
 * (a full block when none is given).
 */
public class PowerBlock extends MachineBlock {
    @Nullable
    private final VoxelShape shape;

    public PowerBlock(BlockBehaviour.Properties properties,
                      Supplier<? extends BlockEntityType<? extends MachineBlockEntity>> type,
                      @Nullable String tooltip, @Nullable VoxelShape shape) {
        super(properties, type, tooltip);
        this.shape = shape;
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // A null shape falls back to a full cube.
        return shape != null ? shape : Shapes.block();
    }

    /** Machines without a screen: if the base handling consumed a held item
     * that result stands; otherwise a main-hand use shows the machine's
     * summary on the action bar and an off-hand use passes. */
    @Override
    protected InteractionResult onUse(BlockState state, Level level, BlockPos pos, Player player,
                                      InteractionHand hand, BlockHitResult hit) {
        // Machines with a screen keep the base behaviour unchanged.
        if (!(level.getBlockEntity(pos) instanceof PowerMachineBlockEntity machine) || machine.hasScreen()) {
            return super.onUse(state, level, pos, player, hand, hit);
        }
        // Base handling runs first; if it consumed the action with an item in hand, that item use
        // wins over the summary.
        if (super.onUse(state, level, pos, player, hand, hit).consumesAction()
                && !player.getItemInHand(hand).isEmpty()) {
            return InteractionResult.sidedSuccess(level.isClientSide);
        }
        if (hand != InteractionHand.MAIN_HAND) {
            // Passing on the off hand keeps one click from showing the summary twice.
            return InteractionResult.PASS;
        }
        if (!level.isClientSide) {
            // The message is sent from the server only, to the action bar, so it appears once.
            player.displayClientMessage(machine.summary(), true);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
