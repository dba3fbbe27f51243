// Stand-in for Minecraft's FlowingFluid (the host is not available here): a fluid with a source form and a
// flowing form; each fluid keeps its states so equal states are the same object.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.state.BlockState;

public abstract class FlowingFluid extends Fluid {
    private FluidState[] states;

    public abstract Fluid getSource();

    public abstract Fluid getFlowing();

    /** Ticks between two flow steps (water 5, lava 30); the stand-in itself does not flow fluids. */
    public int getTickDelay(net.minecraft.world.level.LevelReader level) {
        // Lava is always 30 in this stub; Minecraft's lava uses 10 in an ultrawarm dimension.
        return getSource() == Fluids.WATER ? 5 : 30;
    }

    private FluidState[] states() {
        if (states == null) {
            // index 0/1: source (not falling/falling); 2 + 2*(amount-1) + falling: flowing
            FluidState[] s = new FluidState[18];
            s[0] = new FluidState(this, 8, false, true);
            s[1] = new FluidState(this, 8, true, true);
            for (int amount = 1; amount <= 8; amount++) {
                s[2 + 2 * (amount - 1)] = new FluidState(this, amount, false, false);
                s[3 + 2 * (amount - 1)] = new FluidState(this, amount, true, false);
            }
            states = s;
        }
        return states;
    }

    public FluidState getSource(boolean falling) {
        return ((FlowingFluid) getSource()).states()[falling ? 1 : 0];
    }

    public FluidState getFlowing(int amount, boolean falling) {
        int a = Math.max(1, Math.min(8, amount));
        return ((FlowingFluid) getFlowing()).states()[2 + 2 * (a - 1) + (falling ? 1 : 0)];
    }

    @Override
    public FluidState defaultFluidState() {
        return getSource() == this ? getSource(false) : getFlowing(7, false);
    }

    @Override
    public boolean isSource(FluidState state) {
        return state.isSource();
    }

    @Override
    public boolean isSame(Fluid other) {
        return other == getSource() || other == getFlowing();
    }

    @Override
    public BlockState createLegacyBlock(FluidState state) {
        return net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
    }
}
