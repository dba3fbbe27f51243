package dev.criticality.content.fuel;

import dev.criticality.multiblock.StructureBlock;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * One gas centrifuge in the cascade hall. The cascade controller sets {@link #SPINNING} on every
 * centrifuge while the cascade runs, so the machines show it.
 */
public class GasCentrifugeBlock extends StructureBlock {

    public static final BooleanProperty SPINNING = BooleanProperty.create("spinning");

    public GasCentrifugeBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Every centrifuge starts still. Only the cascade controller sets SPINNING.
        registerDefaultState(stateDefinition.any().setValue(SPINNING, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Must list SPINNING, or the constructor's setValue on it would fail.
        builder.add(SPINNING);
    }
}
