/*
 * Declares a structure block whose states carry a boolean spent flag that starts false, plus a
 * static check that reads that flag from any block state.
 */
package dev.criticality.reactor;

import dev.criticality.multiblock.StructureBlock;

import javax.annotation.Nullable;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * A sealed fuel structure block with a {@code spent} state.
 */
public class SealedFuelBlock extends StructureBlock {

    public static final BooleanProperty SPENT = BooleanProperty.create("spent");

    public SealedFuelBlock(BlockBehaviour.Properties properties, @Nullable String tooltip) {
        super(properties, tooltip);
        registerDefaultState(stateDefinition.any().setValue(SPENT, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Registering SPENT here builds it into stateDefinition, which the constructor's default
        // state relies on when it sets the flag.
        builder.add(SPENT);
    }

    /** Whether a block state is marked spent. */
    public static boolean spent(BlockState state) {
        // States of other blocks lack SPENT, so hasProperty keeps getValue from throwing and
        // reports them as not spent.
        return state.hasProperty(SPENT) && state.getValue(SPENT);
    }
}
