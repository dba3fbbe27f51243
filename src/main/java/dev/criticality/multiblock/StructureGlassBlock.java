package dev.criticality.multiblock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A window in a structure's shell. Any block of this class is a window to
 * {@link StructureScanner#isWindow}, so it may stand in any face of any structure.
 */
public class StructureGlassBlock extends StructureBlock {

    public StructureGlassBlock(BlockBehaviour.Properties properties) {
        // Uses the structure block's constructor without a tooltip.
        super(properties);
    }

    /**
     * True for every state and position, whatever the glass is placed in.
     */
    @Override
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        // Glass lets the sky through, so the hall behind it is lit.
        return true;
    }
}
