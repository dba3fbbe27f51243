/*
 * Hydrogen fuel cell that generates only as much as its energy buffer can take in one tick. It
 * burns hydrogen at the efficiency FuelCell.efficiency gives for that load and fills a separate
 * water tank. Hydrogen and water both move in fractions of a millibucket per tick, so two carry
 * fields hold the parts not yet moved as whole millibuckets. Output stops when the usable hydrogen
 * runs out or the water tank has no space. Load and hydrogen use are recorded for the panel and
 * sent to clients with the tanks.
 */
package dev.criticality.content.power;

import dev.criticality.config.CriticalityConfig;
import dev.criticality.content.fluid.ModFluids;
import dev.criticality.core.power.FuelCell;
import dev.criticality.inspect.Inspection;
import dev.criticality.platform.DataContext;
import dev.criticality.registry.ModSounds;
import dev.criticality.sound.SoundHooks;
import dev.criticality.transfer.FluidHandler;
import dev.criticality.transfer.FluidTank;
import dev.criticality.transfer.TankGroup;
import dev.criticality.util.Format;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Fuel cell: hydrogen is burnt into power plus demineralized water, which collects in an
 * output tank. Efficiency depends on load.
 */
public class FuelCellBlockEntity extends GeneratorBlockEntity {
    public static final double RATED = 40_000.0;
    public static final int TANK = 8_000;
    /** Millibuckets of hydrogen burnt per millibucket of water produced. */
    public static final int HYDROGEN_PER_WATER = 20;

    private final FluidTank hydrogen = new FluidTank(TANK, ModFluids.HYDROGEN::is, this::setChanged);
    /**
     * The water tank is half the size of the hydrogen tank, 4,000 mB.
     */
    private final FluidTank water = new FluidTank(TANK / 2, ModFluids.DEMINERALIZED_WATER::is, this::setChanged);
    private final TankGroup fluids = new TankGroup().input(hydrogen).output(water);

    private double hydrogenDebt;
    private double waterCarry;
    private double load;
    private double use;

    public FuelCellBlockEntity(BlockPos pos, BlockState state) {
        super(ModPower.FUEL_CELL_TYPE.get(), pos, state, 40_000, 256);
    }

    @Override
    protected double generate() {
        // Intake runs first, so any hydrogen it adds this tick counts toward what is available
        // below.
        HydrogenIntake.draw(level, worldPosition, hydrogen, 100);

        // Watts that would fill the free buffer in one 0.05 s tick. For example, 100 FE free at 2
        // J/FE is 200 J, or 4,000 W, which is a load of 0.1 of RATED.
        double demandWatts = (energy.capacity() - energy.stored()) * CriticalityConfig.JOULES_PER_FE.getAsDouble()
                / 0.05;
        double power = Math.min(RATED, demandWatts);
        load = power / RATED;
        double efficiency = FuelCell.efficiency(load);
        // Each millibucket of hydrogen is worth 200 J here. At 4,000 W and efficiency 0.5 the cell
        // needs 4,000 / 0.5 × 0.05 / 200 = 2 mB per tick.
        double mbPerTick = power / efficiency * 0.05 / 200.0;
        // Hydrogen already counted in the debt is not available a second time.
        double available = hydrogen.amount() - hydrogenDebt;
        // Zeroing load and use keeps the panel from showing the last running values while stopped.
        if (available <= 0 || power <= 0 || water.space() <= 0) {
            load = 0;
            use = 0;
            return 0;
        }

        double spent = Math.min(mbPerTick, available);
        hydrogenDebt += spent;
        // Whole millibuckets leave the tank and the fraction stays as debt, so 2.3 mB drains 2 and
        // keeps 0.3.
        int whole = (int) hydrogenDebt;
        if (whole > 0) {
            hydrogen.drain(whole, false);
            hydrogenDebt -= whole;
        }

        waterCarry += spent / HYDROGEN_PER_WATER;
        // Water is capped by tank space, and anything over stays in the carry. At 2 mB of hydrogen
        // per tick, 0.1 mB of water accrues, so one millibucket lands every ten ticks.
        int waterMb = (int) Math.min(waterCarry, water.space());
        if (waterMb > 0) {
            water.set(ModFluids.DEMINERALIZED_WATER.get(), water.amount() + waterMb);
            waterCarry -= waterMb;
        }

        use = spent;
        // Inverse of the flow formula: 2 mB × 200 / 0.05 × 0.5 gives back 4,000 W.
        return spent * 200.0 / 0.05 * efficiency;
    }

    public FluidTank hydrogen() {
        return hydrogen;
    }

    public FluidTank water() {
        return water;
    }

    @Override
    protected void clientTick() {
        SoundHooks.loop(this, "hum", ModSounds.ELECTROLYSIS,
                cell -> cell.isActive() ? 0.3 : 0.0, cell -> 1.3);
    }

    @Override
    protected void describeMore(PowerPanel.Layout out) {
        out.tank("hydrogen", hydrogen);
        out.tank("water", water);
        if (hydrogen.isEmpty()) {
            out.status("no_hydrogen", Inspection.Tone.WARNING);
        } else if (water.space() <= 0) {
            out.status("water_full", Inspection.Tone.WARNING);
        } else if (power > 1.0) {
            out.status("generating", Inspection.Tone.GOOD);
        } else {
            out.status("no_load", Inspection.Tone.DIM);
        }
        out.reading("load", Format.percent(load), Inspection.Tone.NORMAL);
        out.reading("hydrogen_use", Format.flow(use), Inspection.Tone.NORMAL);
    }

    @Override
    public @Nullable FluidHandler fluidHandler(@Nullable Direction side) {
        return fluids;
    }

    @Override
    protected void writeState(FriendlyByteBuf buf) {
        // readState reads these fields back in this same order.
        writeTank(buf, hydrogen);
        writeTank(buf, water);
        buf.writeDouble(load);
        buf.writeDouble(use);
    }

    @Override
    protected void readState(FriendlyByteBuf buf) {
        readTank(buf, hydrogen);
        readTank(buf, water);
        load = buf.readDouble();
        use = buf.readDouble();
    }

    @Override
    protected void load(CompoundTag tag, DataContext context) {
        // Only tank contents are stored, so the carried fractions and the load and use readouts
        // start at zero after loading.
        hydrogen.load(tag, "Hydrogen");
        water.load(tag, "Water");
    }

    @Override
    protected void save(CompoundTag tag, DataContext context) {
        hydrogen.save(tag, "Hydrogen");
        water.save(tag, "Water");
    }
}
