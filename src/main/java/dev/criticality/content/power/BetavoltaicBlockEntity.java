/*
 * Tritium cell whose generation rate follows how full its tank is. GeneratorBlockEntity's tick
 * turns that rate into FE and pushes it out. Each tick the cell adds the amount that
 * Betavoltaic.decay takes off the held millibuckets to a fractional counter, then drains any whole
 * millibuckets from the tank. The tank therefore shrinks and output falls with it. The counter is
 * saved alongside the tank.
 */
package dev.criticality.content.power;

import dev.criticality.content.fluid.ModFluids;
import dev.criticality.core.power.Betavoltaic;
import dev.criticality.inspect.Inspection;
import dev.criticality.platform.DataContext;
import dev.criticality.transfer.FluidHandler;
import dev.criticality.transfer.FluidTank;
import dev.criticality.transfer.TankGroup;
import dev.criticality.util.Format;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Betavoltaic cell: tritium decays and its beta electrons are captured. Power scales with
 * the tritium held, so it sags as the cell empties.
 */
public class BetavoltaicBlockEntity extends GeneratorBlockEntity {
    public static final int CAPACITY = 1000;
    public static final double FULL_POWER = 1000.0;

    private final FluidTank tritium = new FluidTank(CAPACITY, ModFluids.TRITIUM::is, this::setChanged);
    private final TankGroup fluids = new TankGroup().input(tritium);
    /** Fractional count of decays not yet carried by whole millibuckets. */
    private double decayed;

    public BetavoltaicBlockEntity(BlockPos pos, BlockState state) {
        // A 4,000 FE buffer that pushes at most 32 FE per tick to neighbours.
        super(ModPower.BETAVOLTAIC_TYPE.get(), pos, state, 4_000, 32);
    }

    @Override
    public boolean hasScreen() {
        return false;
    }

    @Override
    protected double generate() {
        int mb = tritium.amount();
        // An empty tank yields nothing and leaves the decay counter untouched.
        if (mb <= 0) return 0;
        // Each tick some of the tritium has decayed away; the decayed fraction is spent.
        decayed += mb - Betavoltaic.decay(mb, 1.0);
        // Only whole millibuckets can leave the tank, so the fraction is carried until it reaches
        // one; for example, 2.7 drains 2 and keeps 0.7.
        if (decayed >= 1.0) {
            int spent = (int) decayed;
            tritium.drain(spent, false);
            decayed -= spent;
        }
        // Power uses the amount read before this tick's drain: 500 mB out of 1,000 gives 500 W.
        return FULL_POWER * mb / CAPACITY;
    }

    @Override
    protected void describeMore(PowerPanel.Layout out) {
        out.tank("tritium", tritium);
        if (tritium.isEmpty()) {
            out.status("no_tritium", Inspection.Tone.WARNING);
        } else {
            out.status("generating", Inspection.Tone.GOOD);
        }
        out.reading("tritium", Format.millibuckets(tritium.amount()), Inspection.Tone.NORMAL);
        double days = tritium.isEmpty() ? 0.0 : 12.3;
        out.reading("half_life", String.format(Locale.ROOT, "%.1f d", days), Inspection.Tone.DIM);
    }

    @Override
    public @Nullable FluidHandler fluidHandler(@Nullable Direction side) {
        return fluids;
    }

    @Override
    protected void writeState(FriendlyByteBuf buf) {
        writeTank(buf, tritium);
    }

    @Override
    protected void readState(FriendlyByteBuf buf) {
        readTank(buf, tritium);
    }

    @Override
    protected void load(CompoundTag tag, DataContext context) {
        tritium.load(tag, "Tritium");
        // Restoring the fraction keeps partial decay across unload rather than restarting it at
        // zero.
        decayed = tag.getDouble("Decayed");
    }

    @Override
    protected void save(CompoundTag tag, DataContext context) {
        tritium.save(tag, "Tritium");
        tag.putDouble("Decayed", decayed);
    }
}
