package dev.criticality.content.industrial;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/**
 * An industrial block that lies along an axis: upright by default, along the clicked face's axis
 * when placed, turned with the structure that holds it.
 */
public class IndustrialPillarBlock extends IndustrialBlock {

    /**
     * The vanilla pillar property, so RotatedPillarBlock.rotatePillar can read and set it in
     * rotate.
     */
    public static final EnumProperty<Direction.Axis> AXIS = RotatedPillarBlock.AXIS;

    public IndustrialPillarBlock(BlockBehaviour.Properties properties, @Nullable String tooltip) {
        super(properties, tooltip);
        // Upright whenever the block is made without a placement context.
        registerDefaultState(stateDefinition.any().setValue(AXIS, Direction.Axis.Y));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AXIS);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // A side face lays it along x or z; a top or bottom face stands it upright.
        return defaultBlockState().setValue(AXIS, context.getClickedFace().getAxis());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // A quarter turn swaps x and z; upright pillars stay upright.
        return RotatedPillarBlock.rotatePillar(state, rotation);
    }
}
