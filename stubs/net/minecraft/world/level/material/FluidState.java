// Stand-in for Minecraft's FluidState (the host is not available here): the fluid in a cell, its amount
// (8 for a source) and whether it is a source.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;

public final class FluidState {
    private final Fluid fluid;
    private final int amount;
    private final boolean falling;
    private final boolean source;

    FluidState(Fluid fluid, int amount, boolean falling, boolean source) {
        this.fluid = fluid;
        this.amount = amount;
        this.falling = falling;
        this.source = source;
    }

    public Fluid getType() {
        return fluid;
    }

    public boolean isEmpty() {
        return fluid == Fluids.EMPTY;
    }

    public boolean isSource() {
        return source;
    }

    public int getAmount() {
        return amount;
    }

    public boolean isFalling() {
        return falling;
    }

    public boolean is(TagKey<Fluid> tag) {
        return fluid.is(tag);
    }

    public BlockState createLegacyBlock() {
        return fluid.createLegacyBlock(this);
    }

    @Override
    public String toString() {
        return fluid + (source ? "[source]" : "[amount=" + amount + (falling ? ",falling" : "") + "]");
    }
}
