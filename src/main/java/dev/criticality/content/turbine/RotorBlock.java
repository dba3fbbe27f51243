package dev.criticality.content.turbine;

import dev.criticality.multiblock.StructureBlock;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A rotor part of the turbine: the shaft or a blade. While the turbine is formed the controller sets
 * {@link #FORMED}, the block itself is not drawn and the turbine's renderer draws the turning rotor.
 */
public class RotorBlock extends StructureBlock {

    public static final BooleanProperty FORMED = BooleanProperty.create("formed");

    public RotorBlock(BlockBehaviour.Properties properties, VoxelShape shape, String tooltip) {
        super(properties, tooltip);
        shape(shape);
        // Starts unformed so a freshly placed rotor draws as a normal block until a controller
        // forms the turbine.
        registerDefaultState(stateDefinition.any().setValue(FORMED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FORMED);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // While formed the block model is hidden so it does not overlap the rotor the turbine's
        // renderer draws; unformed, the superclass shape is used.
        return state.getValue(FORMED) ? RenderShape.INVISIBLE : super.getRenderShape(state);
    }
}
