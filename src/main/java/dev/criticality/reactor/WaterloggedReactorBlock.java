/*
 * Defines a reactor structure block with a waterlogged state. Placement sets the flag from the
 * fluid already at the clicked position, the fluid query turns the flag into water, and every
 * neighbour update while wet schedules a water tick so the held water keeps spreading.
 */
package dev.criticality.reactor;

import dev.criticality.multiblock.StructureBlock;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/**
 * A reactor part that can stand in water, as the TRIGA's fuel and rods stand in its pool: placed in
 * water it keeps the water around it.
 */
public class WaterloggedReactorBlock extends StructureBlock implements SimpleWaterloggedBlock {

    public WaterloggedReactorBlock(BlockBehaviour.Properties properties, @Nullable String tooltip) {
        super(properties, tooltip);
        // The default is dry, so a state made without placement context holds no water.
        registerDefaultState(defaultBlockState().setValue(BlockStateProperties.WATERLOGGED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // This property is read by placement, the fluid query and updateShape. Block construction
        // builds the state definition before the constructor's registerDefaultState sets it, so it
        // must be added here.
        builder.add(BlockStateProperties.WATERLOGGED);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Only a water source matches: flowing water is the separate FLOWING_WATER type, so a
        // block placed into a current starts dry.
        boolean water = context.getLevel().getFluidState(context.getClickedPos()).getType() == Fluids.WATER;
        return defaultBlockState().setValue(BlockStateProperties.WATERLOGGED, water);
    }

    @Override
    protected FluidState getFluidState(BlockState state) {
        // A wet state reports a still water source (not falling), so the water around it treats
        // this block as full water; a dry state keeps the parent's fluid.
        return state.getValue(BlockStateProperties.WATERLOGGED) ? Fluids.WATER.getSource(false) : super.getFluidState(state);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction side, BlockState neighbour, LevelAccessor level,
                                     BlockPos pos, BlockPos neighbourPos) {
        // The water it holds flows on into the space beside it, as any water would.
        if (state.getValue(BlockStateProperties.WATERLOGGED)) {
            // The tick is scheduled for the water at this block's own position with water's normal
            // delay, so when a neighbour clears the water can flow into that space; the shape is
            // still decided by the parent.
            level.scheduleTick(pos, Fluids.WATER, Fluids.WATER.getTickDelay(level));
        }
        return super.updateShape(state, side, neighbour, level, pos, neighbourPos);
    }
}
