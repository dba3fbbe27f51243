package dev.criticality.reactor;

import javax.annotation.Nullable;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * A control rod (or drum, or blade). Every rod belongs to one of the controller's banks, 0 to 3, kept
 * in {@link #BANK}; the reactor drives each bank as one. A rod is placed in its block's own bank: 0,
 * or the one its constructor gives.
 */
public class ControlRodBlock extends WaterloggedReactorBlock {

    /** The bank, as many as {@link ReactorControllerBlockEntity#MAX_BANKS} allows. */
    public static final IntegerProperty BANK = IntegerProperty.create("bank", 0, 3);

    /**
     * Bank 0 unless a subclass asks for another.
     */
    public ControlRodBlock(BlockBehaviour.Properties properties, @Nullable String tooltip) {
        this(properties, tooltip, 0);
    }

    public ControlRodBlock(BlockBehaviour.Properties properties, @Nullable String tooltip, int bank) {
        super(properties, tooltip);
        // bank must lie in 0..3. setValue rejects any value outside BANK's range.
        registerDefaultState(defaultBlockState().setValue(BANK, bank));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        // super first keeps the waterlogged block's properties; BANK is added alongside them.
        builder.add(BANK);
    }
}
