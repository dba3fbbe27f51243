package dev.criticality.content.machine.creative;

import dev.criticality.content.machine.ModMachines;
import dev.criticality.platform.BaseBlock;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** Block for the creative power supply; its block entity pushes energy into every neighbour. */
public class CreativePowerSupplyBlock extends BaseBlock implements EntityBlock {

    public CreativePowerSupplyBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Built directly rather than through the registered type. getTicker compares against
        // CREATIVE_POWER_SUPPLY_TYPE, so this entity must carry that same type or it never ticks.
        return new CreativePowerSupplyBlockEntity(pos, state);
    }

    @Override @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Only the server pushes energy, and only this type is ticked, so the cast cannot fail.
        if (level.isClientSide || type != ModMachines.CREATIVE_POWER_SUPPLY_TYPE.get()) return null;
        // The client gets no ticker, so serverTick never runs there.
        return (l, p, s, be) -> ((CreativePowerSupplyBlockEntity) be).serverTick();
    }
}
