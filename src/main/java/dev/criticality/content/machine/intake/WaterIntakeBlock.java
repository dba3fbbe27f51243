package dev.criticality.content.machine.intake;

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

/** Block for the water intake; its block entity draws from the water sources around it. */
public class WaterIntakeBlock extends BaseBlock implements EntityBlock {

    public WaterIntakeBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Built directly, not from WATER_INTAKE_TYPE. The entity's own type must be that one, or
        // the ticker check leaves it idle.
        return new WaterIntakeBlockEntity(pos, state);
    }

    @Override @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Only the server draws and pushes water, and only this type is ticked.
        if (level.isClientSide || type != ModMachines.WATER_INTAKE_TYPE.get()) return null;
        // With no client ticker, water is only ever drawn on the server.
        return (l, p, s, be) -> ((WaterIntakeBlockEntity) be).serverTick();
    }
}
