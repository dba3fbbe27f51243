package dev.criticality.multiblock;

import dev.criticality.content.machine.MachineBlock;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The one block of a structure that carries its {@link StructureControllerBlockEntity}. Used while
 * the structure is formed it opens the controller's menu; used before, it tells the player the first
 * thing that keeps the structure from forming.
 */
public class StructureControllerBlock extends MachineBlock {

    public StructureControllerBlock(BlockBehaviour.Properties properties,
                                    Supplier<? extends BlockEntityType<? extends StructureControllerBlockEntity>> type) {
        super(properties, type);
    }

    @Override
    protected InteractionResult onUse(BlockState state, Level level, BlockPos pos, Player player,
                                      InteractionHand hand, BlockHitResult hit) {
        // Only the main-hand call diagnoses. The off-hand call goes straight to the machine's own
        // handling, so one click is never explained twice.
        if (hand == InteractionHand.MAIN_HAND
                && level.getBlockEntity(pos) instanceof StructureControllerBlockEntity controller
                && !controller.isFormed()) {
            // The client only reports success so the arm swings. The scan and the message happen
            // on the server.
            if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResult.sidedSuccess(level.isClientSide);
            // The diagnosis scans afresh: a structure finished a moment ago forms right here and
            // its menu opens below; otherwise the player reads what is wrong.
            controller.explainTo(serverPlayer);
            // Still unformed after the fresh scan: the use ends here instead of opening a menu for
            // a structure that does not stand.
            if (!controller.isFormed()) return InteractionResult.sidedSuccess(level.isClientSide);
        }
        return super.onUse(state, level, pos, player, hand, hit);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        // A controller set into a formed structure's wall is a part like any other: that structure
        // re-scans (and finds two controllers).
        if (!oldState.is(this)) StructureRegistry.changed(level, pos);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // The structure comes apart with its controller: claims, port links and formed parts go at
        // once instead of at the next scan, which will never come.
        if (!level.isClientSide && !newState.is(this)
                && level.getBlockEntity(pos) instanceof StructureControllerBlockEntity controller) {
            // This runs before super, while the block entity can still be looked up. A state
            // change that keeps this block is not a removal.
            controller.onBroken();
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
