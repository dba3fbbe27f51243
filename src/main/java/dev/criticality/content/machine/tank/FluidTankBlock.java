/*
 * Places a FluidTankBlockEntity, ticks it on the server only, and handles right-clicks. A click
 * with a held item goes to Platform.interactWithFluidHandler on the clicked face. A click with an
 * empty main hand on the server reads fluid slot 0 of the block entity and shows its fluid, its
 * amount and the fixed capacity as a message above the hotbar.
 */
package dev.criticality.content.machine.tank;

import dev.criticality.content.machine.ModMachines;
import dev.criticality.platform.BaseBlock;
import dev.criticality.platform.Platform;
import dev.criticality.transfer.FluidAmount;
import dev.criticality.util.Format;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

// Block for the fluid tank. Held items interact through the shared fluid-handler path; an empty
// main hand shows the tank's contents and capacity.
public class FluidTankBlock extends BaseBlock implements EntityBlock {
    public FluidTankBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new FluidTankBlockEntity(pos, state);
    }

    @Override @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Returning null on the client or for any other block entity type means no ticker runs
        // there; the type check also keeps the cast below from failing.
        if (level.isClientSide || type != ModMachines.FLUID_TANK_TYPE.get()) return null;
        return (l, p, s, be) -> ((FluidTankBlockEntity) be).serverTick();
    }

    @Override
    protected InteractionResult onUse(BlockState state, Level level, BlockPos pos,
                                      Player player, InteractionHand hand, BlockHitResult hit) {
        // Bucket / tool interaction goes through the shared fluid-handler path.
        if (!player.getItemInHand(hand).isEmpty()) {
            // A true result reports success on both sides; false returns PASS so the click can
            // fall through to other handling.
            return Platform.interactWithFluidHandler(player, hand, level, pos, hit.getDirection())
                ? InteractionResult.sidedSuccess(level.isClientSide) : InteractionResult.PASS;
        }
        // Empty-hand right-click reports the contents (server does the state read; client just swings).
        if (hand == InteractionHand.MAIN_HAND && !level.isClientSide
            && level.getBlockEntity(pos) instanceof FluidTankBlockEntity tank) {
            // The tank has a single slot, so slot 0 is its whole content.
            FluidAmount f = tank.tank().fluid(0);
            Component msg = f.isEmpty()
                ? Component.translatable("block.criticality.fluid_tank.empty")
                : Component.translatable("block.criticality.fluid_tank.contents",
                    Platform.fluidName(f.fluid()), Format.millibuckets(f.amount()),
                    Format.millibuckets(FluidTankBlockEntity.CAPACITY));
            // The second argument, true, shows the message above the hotbar instead of in chat.
            player.displayClientMessage(msg, true);
        }
        // Also reached for an empty off hand and on the client, so every empty-hand click counts
        // as handled and the player swings.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
