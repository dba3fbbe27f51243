/*
 * Turns a reactor core's heat into steam of one grade drawn from a feedwater tank, and feeds back
 * to the core its inlet temperature, the heat it may deliver and the share of pump demand that is
 * met. configure sizes the tanks and the pump energy buffer from the lattice and design, and must
 * run before the tick calls. On each tick, prepare reads the stored water, free steam space and
 * pump power. accept then converts the tick's joules into steam, and the valve opening it records
 * is used by the next prepare. startAt sets the same inputs for a start at a given power without
 * moving fluid or spending energy. save writes capacities before contents so load can resize the
 * tanks first.
 */
package dev.criticality.reactor;

import dev.criticality.config.CriticalityConfig;
import dev.criticality.content.fluid.FluidEntry;
import dev.criticality.content.fluid.ModFluids;
import dev.criticality.core.MathUtil;
import dev.criticality.core.Units;
import dev.criticality.core.plant.SteamGrade;
import dev.criticality.core.reactor.ReactorCore;
import dev.criticality.core.reactor.ReactorDesign;
import dev.criticality.core.reactor.ReactorInputs;
import dev.criticality.core.thermo.Water;
import dev.criticality.transfer.EnergyHandler;
import dev.criticality.transfer.EnergyStorage;
import dev.criticality.transfer.FluidAmount;
import dev.criticality.transfer.FluidHandler;
import dev.criticality.transfer.FluidTank;
import dev.criticality.transfer.TankGroup;
import dev.criticality.util.Format;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

/**
 * A direct-cycle plant: the core boils its own water, the separators send the steam straight to the
 * steam line, and feedwater comes back into the vessel. The turbine valves pass whatever steam the
 * line has room for, which holds the vessel at its pressure; recirculation pumps set the flow.
 */
public final class DirectCycleSink implements HeatSink {

    /** Feedwater arrives at 40 °C. */
    private static final double FEEDWATER_TEMPERATURE = Units.fromCelsius(40);

    /**
     * One game tick in seconds, used to turn per-second power into per-tick amounts.
     */
    private static final double TICK_SECONDS = 0.05;

    /** Buckets per mB: the plant counts water and steam in buckets, one bucket to the kilogram. */
    private static final double BUCKETS_PER_MB = 0.001;

    /** Ticks of rated steam the feedwater and steam buffers hold. */
    private static final int BUFFER_TICKS = 40;

    /**
     * Floors for the tank and energy buffer sizes, so a core with little or no fuel still gets
     * usable buffers; load applies them too.
     */
    private static final int MIN_TANK = 8_000;
    private static final long MIN_ENERGY = 10_000L;

    private final FluidEntry steamFluid;
    /**
     * Joules to raise one bucket of 40 °C feedwater to this grade's steam; dividing joules by it
     * gives buckets of steam.
     */
    private final double enthalpyRise;

    private final FluidTank feedwater = new FluidTank(MIN_TANK, DirectCycleSink::isWater, () -> {});
    private final FluidTank steam;
    private final EnergyStorage energy = new EnergyStorage(MIN_ENERGY, Long.MAX_VALUE, 0, () -> {});
    private final FluidHandler inlet = new Inlet();
    private final FluidHandler outlet;

    @Nullable private ReactorDesign design;
    private int separators;
    private int pumps;
    private double pumpShare = 1.0;
    /**
     * Buckets of steam a full-power core makes per tick; zero when the core has no fuel columns.
     */
    private double ratedSteam;
    private boolean pumpsWanted;
    private boolean pumpsRunning;
    /** Steam made last tick as a share of full-power steam: the valves' opening. */
    private double valves;
    /**
     * Fractions of a mB not yet moved, carried into the next tick and capped at 1000 mB.
     */
    private double steamCarry;
    private double steamRate;
    /**
     * Steam, in mB, dumped by the last accept; venting reports it.
     */
    private int dumped;
    private double pressure;

    public DirectCycleSink(SteamGrade grade) {
        // The switch expression must cover every grade, so each grade maps to its own steam fluid.
        steamFluid = switch (grade) {
            case LOW_PRESSURE -> ModFluids.STEAM;
            case HIGH_PRESSURE -> ModFluids.HIGH_PRESSURE_STEAM;
            case SUPERHEATED -> ModFluids.SUPERHEATED_STEAM;
        };
        enthalpyRise = grade.enthalpy() - Water.liquidEnthalpy(FEEDWATER_TEMPERATURE);
        // The steam tank only takes this grade's fluid; the outlet built below exposes it as an
        // output only.
        steam = new FluidTank(MIN_TANK, steamFluid::is, () -> {});
        outlet = new TankGroup().output(steam);
    }

    private static boolean isWater(Fluid fluid) {
        return fluid.isSame(Fluids.WATER) || ModFluids.DEMINERALIZED_WATER.is(fluid);
    }

    @Override
    public void configure(ReactorType type, ReactorLattice lattice, ReactorParts parts) {
        design = type.design;
        separators = parts.steamSeparators();
        pumps = parts.pumps();
        // Full-power heat is fuel columns times height times the design's power per fuel block.
        double fullCore = lattice.geometry().zoneCount() * lattice.height() * type.design.powerPerFuelBlock;
        // The share of full-core heat the pumps can carry, capped at 1; an empty core gets 1,
        // which avoids dividing by zero.
        pumpShare = fullCore > 0 ? Math.min(1, pumps * SteamGeneratorSink.HEAT_PER_PUMP / fullCore) : 1;
        // steam a full-power core makes in one tick, in buckets
        ratedSteam = fullCore / enthalpyRise * TICK_SECONDS;
        // Forty ticks of rated steam, in mB: a rated 0.4 buckets per tick gives 400 mB × 40 =
        // 16000 mB, and anything smaller is raised to 8000.
        int buffer = Math.max(MIN_TANK, (int) Math.ceil(ratedSteam / BUCKETS_PER_MB * BUFFER_TICKS));
        feedwater.setCapacity(buffer);
        steam.setCapacity(buffer);
        // Holds forty ticks of pump draw, at least MIN_ENERGY.
        energy.setCapacity(Math.max(MIN_ENERGY, pumpDraw() * BUFFER_TICKS));
    }

    private long pumpDraw() {
        // Energy units per tick for all pumps: pump power times 0.05 s, divided by joules per unit
        // and rounded up so a fraction still costs a whole unit.
        return (long) Math.ceil(pumps * SteamGeneratorSink.PUMP_POWER * TICK_SECONDS
                / CriticalityConfig.JOULES_PER_FE.getAsDouble());
    }

    @Override
    public void prepare(ReactorInputs inputs, double ambientTemperature, ReactorCore core) {
        pressure = core.pressure();
        // The separators return saturated water; the feedwater mixed into it subcools the core
        // inlet by the design's margin at full steaming, and not at all when none comes in.
        double subcooling = design == null ? 0 : design.coolantRise * MathUtil.clamp(valves, 0, 1);
        // Inlet temperature is the saturation temperature at the core's current pressure, less the
        // subcooling.
        inputs.inletTemperature = Water.saturationTemperature(pressure) - subcooling;
        // The valves pass what the feedwater can replace and the steam line has room for.
        double water = feedwater.amount() * BUCKETS_PER_MB;
        double room = steam.space() * BUCKETS_PER_MB;
        // The heat this tick is capped by the lesser of the feedwater and the steam room: 2000 mB
        // of water and 500 mB of room allow 0.5 × enthalpyRise joules.
        inputs.heatSinkCapacity = Math.max(0, Math.min(water, room)) * enthalpyRise;

        // Recirculation follows the flow demand while the pumps have power.
        pumpsWanted = inputs.pumpDemand > 0;
        // Short-circuit order means energy is only asked for when flow is wanted and pumps exist;
        // if consume reports false, the pumps stop this tick.
        pumpsRunning = pumpsWanted && pumps > 0 && energy.consume(pumpDraw());
        // The met demand is scaled down to what the pumps can carry.
        inputs.pumpDemand = pumpsRunning ? inputs.pumpDemand * pumpShare : 0;
    }

    @Override
    public void accept(double joules, ReactorCore core) {
        double made = Math.max(0, joules) / enthalpyRise;
        // This opening is read by the next prepare for subcooling and by the vessel readout; zero
        // when nothing is rated.
        valves = ratedSteam > 0 ? made / ratedSteam : 0;
        double mb = made / BUCKETS_PER_MB + steamCarry;
        // Moves whole mB only, limited by steam space and stored feedwater: with 400.7 mB wanted
        // and 300 mB of space, 300 move and 100.7 is carried.
        int moved = (int) Math.max(0, Math.min(mb, Math.min(steam.space(), feedwater.amount())));
        steamCarry = Math.min(mb - moved, 1_000);
        steamRate = mb;
        if (moved > 0) {
            feedwater.drain(moved, false);
            // Each moved mB of feedwater becomes one mB of steam in this grade's fluid.
            steam.set(steamFluid.get(), steam.amount() + moved);
        }
        // The bypass valves dump steam the line cannot pass on, as the steam generators' do.
        double overfill = MathUtil.clamp((steam.fillRatio() - 0.8) / 0.2, 0, 1);
        // The overfill ramps from 0 at 80 % fill to 1 when full, so at 90 % half of DUMP_SHARE of
        // a rated tick's steam is dumped, never more than the tank holds.
        dumped = (int) Math.min(steam.amount(), Math.round(overfill * SteamGeneratorSink.DUMP_SHARE
                * ratedSteam / BUCKETS_PER_MB));
        if (dumped > 0) steam.drain(dumped, false);
    }

    @Override
    public void startAt(double power, ReactorInputs inputs, ReactorCore core) {
        // A start at a power share assumes the valves open to match, the pumps running without
        // drawing stored energy, the design's nominal inlet, and no heat limit.
        valves = power;
        pumpsWanted = inputs.pumpDemand > 0;
        pumpsRunning = pumpsWanted && pumps > 0;
        inputs.pumpDemand = pumpsRunning ? inputs.pumpDemand * pumpShare : 0;
        inputs.inletTemperature = design != null ? design.nominalInletTemperature : inputs.inletTemperature;
        inputs.heatSinkCapacity = Double.POSITIVE_INFINITY;
    }

    @Override
    public void prime() {
        // Fills the feedwater to its current capacity, so it should follow configure.
        feedwater.set(ModFluids.DEMINERALIZED_WATER.get(), feedwater.capacity());
    }

    /** The turbine valves' opening: the steam passed as a share of full-power steam. */
    public double valves() {
        return valves;
    }

    public FluidTank feedwater() {
        return feedwater;
    }

    public FluidTank steam() {
        return steam;
    }

    public EnergyStorage pumpPower() {
        return energy;
    }

    /** Feedwater goes in; plain water is stored as demineralized water. */
    private final class Inlet implements FluidHandler {
        @Override
        public int tanks() {
            return 1;
        }

        @Override
        public FluidAmount fluid(int tank) {
            // Any tank index shows the single feedwater slot.
            return feedwater.fluid(0);
        }

        @Override
        public int capacity(int tank) {
            return feedwater.capacity();
        }

        @Override
        public boolean isValid(int tank, Fluid fluid) {
            return isWater(fluid);
        }

        @Override
        public int fill(Fluid fluid, int amount, boolean simulate) {
            if (amount <= 0 || !isWater(fluid)) return 0;
            int take = Math.min(amount, feedwater.space());
            if (!simulate && take > 0) {
                // Whatever water arrives is stored as demineralized water; the drains below return
                // nothing, so feedwater can only go in.
                feedwater.set(ModFluids.DEMINERALIZED_WATER.get(), feedwater.amount() + take);
            }
            return take;
        }

        @Override
        public FluidAmount drain(int max, boolean simulate) {
            return FluidAmount.EMPTY;
        }

        @Override
        public FluidAmount drain(Fluid fluid, int max, boolean simulate) {
            return FluidAmount.EMPTY;
        }
    }

    @Override
    public @Nullable FluidHandler fluidInputs() {
        return inlet;
    }

    @Override
    public @Nullable FluidHandler fluidOutputs() {
        return outlet;
    }

    @Override
    public List<Component> outputChannels() {
        return List.of(Component.translatable("gui.criticality.reactor.plant.steam"));
    }

    @Override
    public @Nullable FluidTank outputTank(int channel) {
        // Only channel 0, the steam tank, exists.
        return channel == 0 ? steam : null;
    }

    @Override
    public @Nullable EnergyHandler energy() {
        return energy;
    }

    @Override
    public boolean hasPumps() {
        return true;
    }

    @Override
    public double venting() {
        return dumped;
    }

    @Override
    public void readings(List<ReactorReadout.Reading> out) {
        String draw = Format.power(pumps * SteamGeneratorSink.PUMP_POWER);
        // Running, wanted but unpowered, and not wanted give three distinct readouts.
        if (pumpsRunning) {
            out.add(ReactorReadout.Reading.word("pumps", "pumps.running", ReactorReadout.Level.GOOD,
                    "pumps.detail", String.valueOf(pumps), draw));
        } else if (pumpsWanted) {
            out.add(ReactorReadout.Reading.word("pumps", "pumps.no_power", ReactorReadout.Level.ALARM,
                    "pumps.detail", String.valueOf(pumps), draw));
        } else {
            out.add(ReactorReadout.Reading.word("pumps", "pumps.stopped", ReactorReadout.Level.WARNING,
                    "pumps.detail", String.valueOf(pumps), draw));
        }

        // The vessel: its pressure against the design's, and how far the turbine valves stand open.
        double nominal = design != null ? design.nominalPressure : pressure;
        // Pressure over 105 % of nominal warns; with no design, pressure is compared with itself
        // and reads normal.
        var level = pressure > nominal * 1.05 ? ReactorReadout.Level.WARNING : ReactorReadout.Level.NORMAL;
        out.add(ReactorReadout.Reading.of("vessel", Format.pressure(pressure), level, "vessel.detail",
                String.valueOf(separators), Format.percent(valves)));

        double feedFill = feedwater.fillRatio();
        // Feedwater below 5 % raises an alarm and below 25 % a warning.
        ReactorReadout.Level feedLevel = feedFill < 0.05 ? ReactorReadout.Level.ALARM
                : feedFill < 0.25 ? ReactorReadout.Level.WARNING : ReactorReadout.Level.NORMAL;
        out.add(ReactorReadout.Reading.of("feedwater", Format.percent(feedFill), feedLevel, "feedwater.detail",
                Format.millibuckets(feedwater.amount()), Format.millibuckets(feedwater.capacity())));

        String rate = String.format(Locale.ROOT, "%.0f mB/t", steamRate);
        if (dumped > 0) {
            out.add(ReactorReadout.Reading.of("steam", rate, ReactorReadout.Level.WARNING, "steam.dumping",
                    Format.millibuckets(steam.amount()), Format.millibuckets(steam.capacity()),
                    Format.millibuckets(dumped)));
        } else {
            out.add(ReactorReadout.Reading.of("steam", rate, ReactorReadout.Level.NORMAL, "steam.detail",
                    Format.millibuckets(steam.amount()), Format.millibuckets(steam.capacity())));
        }
    }

    @Override
    public void save(CompoundTag tag) {
        // Capacities are written so load can resize the buffers before reading their contents.
        tag.putInt("FeedwaterCapacity", feedwater.capacity());
        tag.putLong("EnergyCapacity", energy.capacity());
        feedwater.save(tag, "Feedwater");
        steam.save(tag, "Steam");
        energy.save(tag, "Energy");
        tag.putDouble("Valves", valves);
    }

    @Override
    public void load(CompoundTag tag) {
        // The tanks are resized before their contents load so the stored amounts fit; the steam
        // tank takes the feedwater size, as configure gives both the same. The design, part counts
        // and rated steam come from configure, not from the tag.
        feedwater.setCapacity(Math.max(MIN_TANK, tag.getInt("FeedwaterCapacity")));
        steam.setCapacity(feedwater.capacity());
        energy.setCapacity(Math.max(MIN_ENERGY, tag.getLong("EnergyCapacity")));
        feedwater.load(tag, "Feedwater");
        steam.load(tag, "Steam");
        energy.load(tag, "Energy");
        valves = tag.getDouble("Valves");
    }
}
