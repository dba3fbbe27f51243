package dev.criticality.reactor;

import dev.criticality.config.CriticalityConfig;
import dev.criticality.content.fluid.FluidEntry;
import dev.criticality.content.fluid.ModFluids;
import dev.criticality.core.MathUtil;
import dev.criticality.core.Units;
import dev.criticality.core.plant.SteamGenerator;
import dev.criticality.core.plant.SteamGrade;
import dev.criticality.core.reactor.ReactorCore;
import dev.criticality.core.reactor.ReactorInputs;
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
 * A heat sink that boils feedwater into steam through steam generators, runs the primary loop's
 * pumps, and dumps surplus steam through relief valves. The primary loop may be light or heavy
 * water, gas, or liquid metal, or absent.
 */
public final class SteamGeneratorSink implements HeatSink {

    /** A generator train's heat rating, in watts. */
    public static final double RATING_PER_GENERATOR = 5.0e6;

    /** Core heat one RC-pump train can carry, in watts. */
    public static final double HEAT_PER_PUMP = 2.0e7;

    /** Electrical draw per RC-pump train, in watts. */
    public static final double PUMP_POWER = 50_000;

    /** Coolant inventory per nominal core watt, in mB. */
    public static final double LOOP_MASS_PER_WATT = 7.5e-05;

    /** The share of rated steam the dump valves release per tick when fully open. */
    public static final double DUMP_SHARE = 0.40;

    /** The steam fill ratio at which the dump valves start to open. */
    private static final double DUMP_OPENS = 0.80;

    /** Demineralized water one aux feedwater train pumps per tick. */
    public static final int AUX_FEED_PER_PUMP = 50;

    /** The demin water one auxiliary feedwater train stores, in mB. */
    public static final int RESERVE_PER_PUMP = 256_000;

    /** The feedwater level (of buffer) the aux pumps keep topped to. */
    private static final double AUX_FEED_LEVEL = 0.25;

    /**
     * A primary coolant circuit: the loop fluid, optionally a charge fluid it also accepts, and
     * its readout key.
     */
    public record Loop(FluidEntry fluid, @Nullable FluidEntry charge, String reading) {

        /** A pressurised light-water loop, chargeable with demineralized water. */
        public static Loop light() {
            return new Loop(ModFluids.PRESSURIZED_WATER, ModFluids.DEMINERALIZED_WATER, "primary");
        }

        public static Loop heavy() {
            return new Loop(ModFluids.HEAVY_WATER, null, "heavy_water");
        }

        /** A carbon-dioxide loop. */
        public static Loop gas() {
            return new Loop(ModFluids.CARBON_DIOXIDE, null, "gas_circuit");
        }

        /** A helium loop. */
        public static Loop helium() {
            return new Loop(ModFluids.HELIUM, null, "helium_circuit");
        }

        /** A sodium-pool primary. */
        public static Loop sodium() {
            return new Loop(ModFluids.SODIUM, null, "sodium_pool");
        }

        /** A molten-lead primary. */
        public static Loop lead() {
            return new Loop(ModFluids.MOLTEN_LEAD, null, "lead_pool");
        }

        boolean accepts(Fluid fluid) {
            return this.fluid.is(fluid) || (charge != null && charge.is(fluid));
        }
    }

    /** Feedwater arrives at 40 °C. */
    private static final double FEEDWATER_TEMPERATURE = Units.fromCelsius(40);

    private static final int BUFFER_TICKS = 40;

    /** Seconds per game tick. */
    private static final double TICK_SECONDS = 0.05;

    /** Buckets per mB. */
    private static final double BUCKETS_PER_MB = 0.001;

    /** Eight buckets of feedwater (and of steam). */
    private static final int MIN_TANK = 8_000;

    /** One bucket of loop coolant. */
    private static final int MIN_LOOP = 1_000;

    private static final long MIN_ENERGY = 10_000L;

    private final FluidEntry steamFluid;
    private final @Nullable Loop loop;
    private final SteamGenerator generator;

    /** Feedwater the generators boil into steam. */
    private final FluidTank feedwater = new FluidTank(MIN_TANK, ModFluids.DEMINERALIZED_WATER::is,
            () -> {});
    private final FluidTank primary;
    /**
     * The auxiliary feedwater trains' demin store behind {@link #feedwater} — filled through the
     * inlet, with capacity only when trains are installed.
     */
    private final FluidTank reserve = new FluidTank(0, ModFluids.DEMINERALIZED_WATER::is, () -> {});
    private final FluidTank steam;
    /**
     * The by-product fields stay null or zero unless byproduct is called.
     */
    private @Nullable FluidEntry byproduct;
    private double byproductPerJoule;
    private @Nullable FluidTank byproductTank;
    private double byproductCarry;
    /** Whether the generator runs once-through. */
    private boolean onceThrough;
    private final EnergyStorage energy = new EnergyStorage(MIN_ENERGY, Long.MAX_VALUE, 0, () -> {});
    private final FluidHandler inlet;
    private final FluidHandler outlet;

    private int generators;
    private int pumps;
    private int auxiliaryPumps;
    /** Whether the trains fed feedwater from the reserve this tick — status only. */
    private boolean auxiliaryFeeding;
    /** How much the aux trains moved last tick — status only, kept off the saved files. */
    private int auxiliaryFed;
    private double pumpShare;
    private boolean pumpsWanted;
    private boolean pumpsRunning;
    private boolean settled;
    /**
     * Starts at full so that, before the first prepare, accept doesn't see an inventory drop.
     */
    private double inventoryBefore = 1;
    /** Steam made but not yet moved into the tank, carried to the next tick. */
    private double steamCarry;
    /**
     * Fractional mB of primary still owed to the core's inventory loss.
     */
    private double coolantDebt;
    private double steamRate;
    private int dumped;

    public SteamGeneratorSink(SteamGrade grade) {
        this(grade, Loop.light());
    }

    /**
     * @param loop the primary circuit, or null for none
     */
    public SteamGeneratorSink(SteamGrade grade, @Nullable Loop loop) {
        this.loop = loop;
        primary = loop != null ? new FluidTank(MIN_LOOP, loop.fluid()::is, () -> {})
                : new FluidTank(0, fluid -> false, () -> {});
        steamFluid = switch (grade) {
            case LOW_PRESSURE -> ModFluids.STEAM;
            case HIGH_PRESSURE -> ModFluids.HIGH_PRESSURE_STEAM;
            case SUPERHEATED -> ModFluids.SUPERHEATED_STEAM;
        };
        generator = new SteamGenerator(grade, FEEDWATER_TEMPERATURE);
        steam = new FluidTank(MIN_TANK, steamFluid::is, () -> {});
        inlet = new Inlet();
        outlet = new TankGroup().output(steam);
    }

    /** Runs the generator once-through. */
    public SteamGeneratorSink onceThrough() {
        onceThrough = true;
        return this;
    }

    /**
     * Adds a by-product fluid made per gigajoule of accepted heat, stored in its own tank.
     */
    public SteamGeneratorSink byproduct(FluidEntry fluid, double ratePerGJ, int tankCapacity) {
        byproduct = fluid;
        byproductPerJoule = ratePerGJ / 1.0e9;
        byproductTank = new FluidTank(tankCapacity, fluid::is, () -> {});
        return this;
    }

    @Override
    public void configure(ReactorType type, ReactorLattice lattice, ReactorParts parts) {
        if (onceThrough) {
            // The once-through inlet is the design inlet temperature, and the rise is the design
            // outlet minus the generator's own outlet temperature.
            generator.setOnceThrough(type.design.nominalInletTemperature,
                    type.design.nominalOutletTemperature() - generator.outletTemperature());
        }
        generators = parts.steamGenerators();
        pumps = parts.pumps();
        auxiliaryPumps = parts.auxiliaryFeedwaterPumps();
        // With no aux trains the reserve has zero capacity, and the inlet then hides its tank.
        reserve.setCapacity(auxiliaryPumps * RESERVE_PER_PUMP);

        double rating = generators * RATING_PER_GENERATOR;
        generator.setRating(rating);

        double fullCore = lattice.geometry().zoneCount() * lattice.height()
                * type.design.powerPerFuelBlock;
        // One share is the fraction of full-core heat the pump trains can carry, capped at 1; a
        // core with no fuel zones counts as fully covered.
        pumpShare = fullCore > 0 ? Math.min(1, pumps * HEAT_PER_PUMP / fullCore) : 1;

        if (loop != null) {
            // Loop inventory scales with nominal core heat but is never under one bucket.
            primary.setCapacity(Math.max(MIN_LOOP,
                    (int) Math.ceil(fullCore * LOOP_MASS_PER_WATT)));
        }

        // The buffer holds 40 ticks of rated steam. Rating over enthalpy rise gives buckets per
        // second, turned into mB per tick and multiplied by 40, never below eight buckets.
        int buffer = Math.max(MIN_TANK, (int) Math.ceil(
                rating / generator.enthalpyRise() / BUCKETS_PER_MB
                        * TICK_SECONDS
                        * BUFFER_TICKS));
        feedwater.setCapacity(buffer);
        steam.setCapacity(buffer);
        // Pump energy stores 40 ticks of draw, so brief power gaps don't stop the pumps at once.
        energy.setCapacity(Math.max(MIN_ENERGY, pumpDraw() * BUFFER_TICKS));
    }

    /** Steam the generators make per tick at full rating, in mB. */
    private double ratedSteam() {
        return generator.rating() / generator.enthalpyRise() / BUCKETS_PER_MB
                * TICK_SECONDS;
    }

    /** The electrical draw of the RC-pump trains, per tick. */
    private long pumpDraw() {
        // Watts times 0.05 s gives joules per tick, turned into FE with the configured rate and
        // rounded up, so a nonzero draw never becomes zero.
        return (long) Math.ceil(pumps * PUMP_POWER * TICK_SECONDS
                / CriticalityConfig.JOULES_PER_FE.getAsDouble());
    }

    @Override
    public void prepare(ReactorInputs inputs, double ambientTemperature, ReactorCore core) {
        double dt = TICK_SECONDS;
        // Only the first tick after construction or an unsettled load starts the generator at
        // ambient; startAt and a settled load skip this.
        if (!settled) {
            // First tick: the generator starts at ambient temperature.
            generator.setTemperature(ambientTemperature);
            settled = true;
        }

        generator.cool(ambientTemperature, dt);

        // Top up feedwater from the reserve before sizing the sink.
        feedFromReserve();

        double hotLeg = core.outletTemperature();
        double water = feedwater.amount() * BUCKETS_PER_MB;
        double room = steam.space() * BUCKETS_PER_MB;
        inputs.heatSinkCapacity = generator.capacity(hotLeg, water, room, dt);
        inputs.inletTemperature = generator.returnTemperature(hotLeg);

        // The pumps run on demand while they have power.
        pumpsWanted = inputs.pumpDemand > 0;
        // Power is consumed only when pumps are wanted and installed; if consume fails the pumps
        // count as stopped and the core sees zero pump demand.
        pumpsRunning = pumpsWanted && pumps > 0 && energy.consume(pumpDraw());
        inputs.pumpDemand = pumpsRunning ? pumpShare : 0;

        if (loop != null) {
            // Inventory is the fill fraction 0 to 1, recorded so accept can measure how much the
            // core lost this tick.
            inventoryBefore = primary.capacity() > 0
                    ? (double) primary.amount() / primary.capacity()
                    : 0;
            core.setInventory(inventoryBefore);
        }
    }

    /**
     * The auxiliary feedwater trains refill the feedwater from the reserve toward a quarter of its
     * capacity, at most {@link #AUX_FEED_PER_PUMP} per train per tick, moving only water that's in
     * the reserve.
     */
    private void feedFromReserve() {
        // The target is a quarter of feedwater capacity, rounded up; feeding stops at that level
        // rather than filling the buffer.
        int level = (int) Math.ceil(feedwater.capacity() * AUX_FEED_LEVEL);
        auxiliaryFeeding = auxiliaryPumps > 0 && feedwater.amount() < level;
        // Each tick moves the smallest of shortfall, reserve contents and 50 mB per train, e.g. 3
        // trains short 400 mB with plenty in reserve move 150.
        auxiliaryFed = auxiliaryFeeding
                ? Math.min(level - feedwater.amount(),
                        Math.min(reserve.amount(), auxiliaryPumps * AUX_FEED_PER_PUMP))
                : 0;
        if (auxiliaryFed > 0) {
            reserve.drain(auxiliaryFed, false);
            feedwater.set(ModFluids.DEMINERALIZED_WATER.get(),
                    feedwater.amount() + auxiliaryFed);
        }
    }

    @Override
    public void accept(double joules, ReactorCore core) {
        if (byproductTank != null && byproduct != null && joules > 0) {
            // Fractional by-product accumulates in byproductCarry; only whole mB that fit the tank
            // are paid out, and the rest waits while the tank is full.
            byproductCarry += joules * byproductPerJoule;
            int pay = (int) Math.min(byproductCarry, byproductTank.space());
            if (pay > 0) {
                byproductCarry -= pay;
                byproductTank.set(byproduct.get(), byproductTank.amount() + pay);
            }
        }
        // Steam is capped by both free tank room and available feedwater; the uncapped rest
        // becomes steamCarry, limited to 1,000 mB so a blocked tank can't bank steam without
        // bound.
        double mb = generator.accept(joules, TICK_SECONDS) / BUCKETS_PER_MB
                + steamCarry;
        int made = (int) Math.min(mb, Math.min(steam.space(), feedwater.amount()));
        // Steam that doesn't fit carries over, up to a bucket.
        steamCarry = Math.min(mb - made, 1_000);
        // The readout rate includes the carry, so it can exceed what entered the tank this tick.
        steamRate = mb;
        if (made > 0) {
            feedwater.drain(made, false);
            steam.set(steamFluid.get(), steam.amount() + made);
        }

        // The dump valves open linearly from DUMP_OPENS to a full steam tank.
        double overfill = MathUtil.clamp(
                (steam.fillRatio() - DUMP_OPENS) / (1 - DUMP_OPENS), 0, 1);
        // Dumping never exceeds the steam present, so the tank can't go negative.
        dumped = (int) Math.min(steam.amount(),
                Math.round(overfill * DUMP_SHARE * ratedSteam()));
        if (dumped > 0) {
            steam.drain(dumped, false);
        }

        if (loop == null) {
            return;
        }

        // Drain the primary by the inventory the core lost, carrying fractions as debt.
        double sagged = Math.max(0, inventoryBefore - core.inventory()) * primary.capacity();
        coolantDebt += sagged;
        // Debt beyond what the primary holds stays owed rather than being dropped.
        int taken = (int) Math.min(coolantDebt, primary.amount());
        coolantDebt -= taken;
        if (taken > 0) {
            primary.drain(taken, false);
        }
    }

    /** Starts the plant already at the given power: generator hot and loaded, pumps running on
     *  demand. */
    @Override
    public void startAt(double settledPower, ReactorInputs inputs, ReactorCore core) {
        generator.setTemperature(generator.outletTemperature());
        // Load is settled power times nominal core heat over the rating; with no generators it is
        // zero to avoid division by zero.
        generator.setLoad(generator.rating() > 0
                ? settledPower * core.nominalHeat() / generator.rating()
                : 0);
        settled = true;
        pumpsWanted = inputs.pumpDemand > 0;
        // No energy is drawn here, unlike prepare.
        pumpsRunning = pumpsWanted && pumps > 0;
        inputs.pumpDemand = pumpsRunning ? pumpShare : 0;
        inputs.inletTemperature = generator.coldLegTemperature();
        // At settled startup the sink's capacity is unbounded for this tick.
        inputs.heatSinkCapacity = Double.POSITIVE_INFINITY;
        if (loop != null) {
            inventoryBefore = primary.capacity() > 0
                    ? (double) primary.amount() / primary.capacity()
                    : 0;
            core.setInventory(inventoryBefore);
        }
    }

    /** A ready station: loop charged, feedwater buffer and reserve full. */
    @Override
    public void prime() {
        if (loop != null) {
            primary.set(loop.fluid().get(), primary.capacity());
        }
        feedwater.set(ModFluids.DEMINERALIZED_WATER.get(), feedwater.capacity());
        if (reserve.capacity() > 0) {
            reserve.set(ModFluids.DEMINERALIZED_WATER.get(), reserve.capacity());
        }
    }

    private final class Inlet implements FluidHandler {

        /** Without a loop, the primary is not an inlet tank. */
        private int first() {
            // Without a loop, inlet indices shift by one so index 0 is the feedwater.
            return loop != null ? 0 : 1;
        }

        @Override
        public int tanks() {
            // The reserve appears only when it has capacity, so the tank count changes with
            // installed aux trains.
            return (reserve.capacity() > 0 ? 3 : 2) - first();
        }

        private FluidTank tank(int tank) {
            int at = tank + first();
            // Any index past the feedwater maps to the reserve.
            return at == 0 ? primary : at == 1 ? feedwater : reserve;
        }

        @Override
        public FluidAmount fluid(int tank) {
            return tank(tank).fluid(0);
        }

        @Override
        public int capacity(int tank) {
            return tank(tank).capacity();
        }

        @Override
        public boolean isValid(int tank, Fluid fluid) {
            // The primary takes the loop's fluids; the other tanks take water.
            return (tank + first()) == 0
                    ? loop != null && loop.accepts(fluid)
                    : fluid.isSame(Fluids.WATER) || ModFluids.DEMINERALIZED_WATER.is(fluid);
        }

        @Override
        public int fill(Fluid fluid, int amount, boolean simulate) {
            if (amount <= 0) {
                return 0;
            }
            int used = 0;

            // Loop fluids fill the primary first. Plain water or demin then fills feedwater before
            // the reserve.
            if (loop != null && loop.accepts(fluid)) {
                used = Math.min(amount, primary.space());
                if (!simulate && used > 0) {
                    primary.set(loop.fluid().get(), primary.amount() + used);
                }
            }
            for (FluidTank tank : new FluidTank[] { feedwater, reserve }) {
                // Once the request is met, or for fluids other than water, the remaining tanks are
                // skipped.
                if (used >= amount || !(fluid.isSame(Fluids.WATER)
                        || ModFluids.DEMINERALIZED_WATER.is(fluid))) {
                    continue;
                }
                int take = Math.min(amount - used, tank.space());
                if (!simulate && take > 0) {
                    // Plain water is stored as demineralized water.
                    tank.set(ModFluids.DEMINERALIZED_WATER.get(), tank.amount() + take);
                }
                used += take;
            }
            return used;
        }

        /**
         * The inlet is fill-only; draining always returns nothing.
         */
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

    /** Steam is always channel 0; a by-product, if any, is channel 1. */
    @Override
    public List<Component> outputChannels() {
        if (byproduct == null) {
            return List.of(
                    Component.translatable("gui.criticality.reactor.plant.steam"));
        }
        return List.of(
                Component.translatable("gui.criticality.reactor.plant.steam"),
                Component.translatable(byproduct.spec().descriptionId()));
    }

    @Override
    public @Nullable FluidTank outputTank(int channel) {
        // Channel 1 is null when there is no by-product, as is any channel outside 0 and 1.
        return channel == 0 ? steam : (channel == 1 ? byproductTank : null);
    }

    @Override
    public @Nullable EnergyHandler energy() {
        return energy;
    }

    @Override
    public boolean hasPumps() {
        // Always true, even with no pump trains installed.
        return true;
    }

    @Override
    public double loopMass() {
        return primary.capacity() * 1.0;
    }

    /** Steam dumped this tick, in mB. */
    @Override
    public double venting() {
        return dumped;
    }

    /** The auxiliary trains' demin reserve. */
    public FluidTank reserve() {
        return reserve;
    }

    /** The aux trains fed feedwater this tick — a transient readout, not hull state. */
    public boolean auxiliaryFeeding() {
        return auxiliaryFeeding;
    }

    /** Room left for water across the primary, feedwater and reserve tanks. */
    public int waterSpace() {
        return primary.space() + feedwater.space() + reserve.space();
    }

    public FluidTank feedwater() {
        return feedwater;
    }

    public FluidTank primary() {
        return primary;
    }

    public FluidTank steam() {
        return steam;
    }

    public EnergyStorage pumpPower() {
        return energy;
    }

    public SteamGenerator generator() {
        return generator;
    }

    /** Whether the RC-pump trains are up this tick — for readouts. */
    public boolean pumpsRunning() {
        return pumpsRunning;
    }

    @Override
    public void readings(List<ReactorReadout.Reading> out) {
        if (loop != null) {
            double loopFill = primary.fillRatio();
            // Warn as soon as the loop is below full; alarm under 90%.
            out.add(ReactorReadout.Reading.of(loop.reading(), Format.percent(loopFill),
                    loopFill < 0.9 ? ReactorReadout.Level.ALARM
                            : (loopFill < 0.999 ? ReactorReadout.Level.WARNING : ReactorReadout.Level.NORMAL),
                    loop.reading() + ".detail", Format.millibuckets(primary.amount()),
                    Format.millibuckets(primary.capacity())));
        }

        String draw = Format.power(pumps * PUMP_POWER);
        if (pumpsRunning) {
            out.add(ReactorReadout.Reading.word("pumps", "pumps.running",
                    ReactorReadout.Level.GOOD, "pumps.detail", String.valueOf(pumps), draw));
        } else if (pumpsWanted) {
            out.add(ReactorReadout.Reading.word("pumps", "pumps.no_power",
                    ReactorReadout.Level.ALARM, "pumps.detail", String.valueOf(pumps), draw));
        } else {
            out.add(ReactorReadout.Reading.word("pumps", "pumps.stopped",
                    ReactorReadout.Level.WARNING, "pumps.detail", String.valueOf(pumps), draw));
        }

        String pressure = Format.pressure(generator.secondaryPressure());
        String temperature = Format.celsius(generator.temperature());
        if (generator.hot()) {
            // Warn when run past rated load.
            out.add(ReactorReadout.Reading.of("steam_generators", Format.percent(generator.load()),
                    generator.load() > 1 ? ReactorReadout.Level.WARNING : ReactorReadout.Level.NORMAL,
                    "steam_generators.detail", String.valueOf(generators), pressure, temperature));
        } else {
            // Still warming up toward the outlet temperature.
            out.add(ReactorReadout.Reading.of("steam_generators", temperature,
                    ReactorReadout.Level.WARNING, "steam_generators.warming", String.valueOf(generators),
                    pressure, temperature, Format.celsius(generator.outletTemperature())));
        }

        double feedFill = feedwater.fillRatio();
        String fed = Format.millibuckets(feedwater.amount());
        String cap = Format.millibuckets(feedwater.capacity());
        if (auxiliaryFeeding) {
            out.add(new ReactorReadout.Reading("feedwater", "feedwater.auxiliary",
                    new String[] { Format.percent(feedFill) },
                    auxiliaryFed > 0 ? ReactorReadout.Level.WARNING : ReactorReadout.Level.ALARM,
                    "feedwater.auxiliary.detail",
                    new String[] { Format.millibuckets(auxiliaryFed),
                            Format.millibuckets(reserve.amount()),
                            Format.millibuckets(reserve.capacity()) }));
        } else {
            // Outside aux feeding, feedwater below 5% alarms and below 25% warns.
            ReactorReadout.Level level = feedFill < 0.05 ? ReactorReadout.Level.ALARM
                    : feedFill < 0.25 ? ReactorReadout.Level.WARNING : ReactorReadout.Level.NORMAL;
            if (auxiliaryPumps > 0) {
                out.add(ReactorReadout.Reading.of("feedwater", Format.percent(feedFill), level,
                        "feedwater.reserve", fed, cap, String.valueOf(auxiliaryPumps),
                        Format.millibuckets(reserve.amount()), Format.millibuckets(reserve.capacity())));
            } else {
                out.add(ReactorReadout.Reading.of("feedwater", Format.percent(feedFill), level,
                        "feedwater.detail", fed, cap));
            }
        }

        // Steam made this tick, including the carry.
        String rate = String.format(Locale.ROOT, "%.0f mB/t", steamRate);
        if (dumped > 0) {
            // The dump valves are open.
            out.add(ReactorReadout.Reading.of("steam", rate, ReactorReadout.Level.WARNING,
                    "steam.dumping", Format.millibuckets(steam.amount()),
                    Format.millibuckets(steam.capacity()), Format.millibuckets(dumped)));
        } else {
            out.add(ReactorReadout.Reading.of("steam", rate, ReactorReadout.Level.NORMAL,
                    "steam.detail", Format.millibuckets(steam.amount()),
                    Format.millibuckets(steam.capacity())));
        }

        if (byproductTank != null && byproduct != null) {
            String name = byproduct.spec().name();
            out.add(ReactorReadout.Reading.of(name, Format.millibuckets(byproductTank.amount()),
                    byproductTank.fillRatio() > 0.95
                            ? ReactorReadout.Level.WARNING : ReactorReadout.Level.NORMAL,
                    name + ".detail", Format.millibuckets(byproductTank.capacity())));
        }
    }

    @Override
    public void save(CompoundTag tag) {
        // Capacities are saved because load must resize the tanks before their contents are read
        // back.
        tag.putInt("FeedwaterCapacity", feedwater.capacity());
        tag.putInt("PrimaryCapacity", primary.capacity());
        tag.putInt("ReserveCapacity", reserve.capacity());
        tag.putLong("EnergyCapacity", energy.capacity());
        feedwater.save(tag, "Feedwater");
        primary.save(tag, "Primary");
        reserve.save(tag, "Reserve");
        steam.save(tag, "Steam");
        energy.save(tag, "Energy");
        if (byproductTank != null) {
            byproductTank.save(tag, "Byproduct");
        }
        tag.putBoolean("Settled", settled);
        tag.putDouble("GeneratorTemperature", generator.temperature());
        tag.putDouble("GeneratorLoad", generator.load());
    }

    @Override
    public void load(CompoundTag tag) {
        // Tanks are resized before loading, otherwise stored amounts could be clamped to the
        // default capacities. Steam copies the feedwater size, as configure sets.
        feedwater.setCapacity(Math.max(MIN_TANK, tag.getInt("FeedwaterCapacity")));
        steam.setCapacity(feedwater.capacity());
        // Without a loop the primary stays at zero capacity whatever was saved.
        primary.setCapacity(loop != null ? Math.max(MIN_LOOP, tag.getInt("PrimaryCapacity")) : 0);
        reserve.setCapacity(tag.getInt("ReserveCapacity"));
        energy.setCapacity(Math.max(MIN_ENERGY, tag.getLong("EnergyCapacity")));
        feedwater.load(tag, "Feedwater");
        primary.load(tag, "Primary");
        reserve.load(tag, "Reserve");
        steam.load(tag, "Steam");
        energy.load(tag, "Energy");
        if (byproductTank != null) {
            byproductTank.load(tag, "Byproduct");
        }
        settled = tag.getBoolean("Settled");
        // Generator state is restored only when settled; otherwise the next prepare restarts it at
        // ambient.
        if (settled) {
            generator.setTemperature(tag.getDouble("GeneratorTemperature"));
            generator.setLoad(tag.getDouble("GeneratorLoad"));
        }
    }
}
