/*
 * Drives a lead-pool coolant loop in front of a once-through superheated steam generator, to which
 * it hands all heat removal and ports. configure sizes the wall-loss conductance from full-core
 * power and enlarges the steam generator's pump power buffer to also cover the pool heaters. Each
 * tick, prepare runs the steam loop and then reads the pool temperatures from the core. It draws
 * heater power from that shared buffer and writes the net of heater input and wall loss into the
 * inputs as coolant heating. readings turns the state left by prepare into pool temperature and
 * heater readouts.
 */
package dev.criticality.reactor;

import dev.criticality.config.CriticalityConfig;
import dev.criticality.core.MathUtil;
import dev.criticality.core.Units;
import dev.criticality.core.plant.SteamGrade;
import dev.criticality.core.reactor.ReactorCore;
import dev.criticality.core.reactor.ReactorInputs;
import dev.criticality.reactor.ReactorReadout.Level;
import dev.criticality.reactor.ReactorReadout.Reading;
import dev.criticality.transfer.EnergyHandler;
import dev.criticality.transfer.EnergyStorage;
import dev.criticality.transfer.FluidHandler;
import dev.criticality.transfer.FluidTank;
import dev.criticality.util.Format;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

/**
 * A lead pool feeding a superheated once-through steam generator.
 *
 * <p>Pool heaters, paid from the pump power buffer, hold the cold pool near {@link #HOLD} so the
 * lead does not freeze; wall losses grow with the pool's temperature above ambient.
 */
public final class LeadPoolSink implements HeatSink {

    /**
     * Watts drawn by each pool heater at full demand.
     */
    public static final double HEATER_POWER = 75_000.0 * 4.0;
    public static final double HOLD = Units.fromCelsius(400.0);
    public static final double BAND = 10.0;
    /** Wall loss per kelvin above ambient, as a fraction of full-core power. */
    public static final double LOSS_PER_WATT = 0.00005;

    /** Temperature a freshly filled pool is brought to. */
    public static final double FILL_TEMPERATURE = Units.fromCelsius(400.0);

    /** Too close to the melt to leave unnoticed. */
    private static final double COLD_WARNING = Units.fromCelsius(360.0);

    private final SteamGeneratorSink steam =
            new SteamGeneratorSink(SteamGrade.SUPERHEATED, SteamGeneratorSink.Loop.lead())
                    .onceThrough();

    private int heaters;
    private int pumps;
    private double lossConductance;
    /**
     * Fallback used until configure takes the melting point from the design's coolant.
     */
    private double freezingPoint = Units.fromCelsius(327.5);

    private double heating;
    private double loss;
    private double heaterDemand;
    private boolean heatersStarved;
    /**
     * Copied from the core in every prepare; these starting values only show before the first
     * tick.
     */
    private double coldPool = FILL_TEMPERATURE;
    private double hotPool = FILL_TEMPERATURE;
    private boolean frozen;
    private boolean empty = true;

    @Override
    public void configure(ReactorType type, ReactorLattice lattice, ReactorParts parts) {
        steam.configure(type, lattice, parts);

        this.heaters = parts.count(ReactorType.Part.POOL_HEATER);
        this.pumps = parts.pumps();

        // Wall loss conductance, scaled to the full-core power
        this.lossConductance = lattice.geometry().zoneCount() * lattice.height()
                * type.design.powerPerFuelBlock * LOSS_PER_WATT;
        this.freezingPoint = type.design.coolant.freezingPoint();

        // Heater draw is paid out of the steam generator's power buffer with the pumps, so the
        // buffer has to hold 40 ticks of both.
        double watts = pumps * SteamGeneratorSink.PUMP_POWER + heaters * HEATER_POWER;
        // FE for 40 ticks of 0.05 s at full draw, rounded up. Example: 2 heaters and no pumps give
        // 600,000 W × 2 s = 1.2 MJ, converted at the configured joules per FE.
        long buffer =
                (long)
                        Math.ceil(
                                watts
                                        * 0.05
                                        * 40.0
                                        / CriticalityConfig.JOULES_PER_FE
                                                .getAsDouble());
        EnergyStorage energy = steam.pumpPower();
        // The buffer only ever grows, so any larger capacity set by the steam loop is kept.
        energy.setCapacity(Math.max(energy.capacity(), buffer));
    }

    @Override
    public void prepare(ReactorInputs inputs, double ambientTemperature, ReactorCore core) {
        // Read before the steam loop runs, so a pool filled during steam.prepare can be told apart
        // from one that was already full.
        double before = core.inventory();
        steam.prepare(inputs, ambientTemperature, core);

        // Inventory of 0.02 or less counts as empty, both here and in the fill check just below.
        empty = core.inventory() <= 0.02;
        // A pool that has just been filled cold starts at the fill temperature.
        if (before <= 0.02
                && !empty
                && core.averageCoolantTemperature() < FILL_TEMPERATURE) {
            // A fresh fill colder than 400 °C is set to 400 °C, so it does not start frozen.
            core.setUniformTemperature(FILL_TEMPERATURE);
        }
        coldPool = core.inletTemperature();
        hotPool = core.outletTemperature();
        frozen = !empty && core.averageCoolantTemperature() < freezingPoint;

        // Cleared every tick so readings never show a previous tick's heater or loss values.
        heating = 0.0;
        loss = 0.0;
        heaterDemand = 0.0;
        heatersStarved = false;

        if (empty) {
            // An empty pool gets neither heating nor wall loss.
            inputs.coolantHeating = 0.0;
            return;
        }

        // Heaters ramp in over BAND kelvin below the hold temperature.
        heaterDemand = heaters * HEATER_POWER * MathUtil.clamp((HOLD - coldPool) / BAND, 0.0, 1.0);
        if (heaterDemand > 0.0) {
            // Paid for out of the pump power buffer; a short buffer leaves the heaters starved.
            double joulesPerFe =
                    CriticalityConfig.JOULES_PER_FE.getAsDouble();
            // FE needed for one 0.05 s tick, rounded up.
            long wanted = (long) Math.ceil(heaterDemand * 0.05 / joulesPerFe);
            EnergyStorage energy = steam.pumpPower();
            long taken = Math.min(wanted, energy.stored());
            if (taken > 0L) {
                energy.consume(taken);
            }
            // Rounding up can take slightly more energy than needed, so the heating is capped at
            // demand. A partial draw gives proportionally less heat.
            heating = Math.min(heaterDemand, taken * joulesPerFe / 0.05);
            heatersStarved = taken < wanted;
        }
        // Measured from the cold pool. A pool below ambient gives a negative loss, which adds
        // heat.
        loss = lossConductance * (coldPool - ambientTemperature);
        inputs.coolantHeating = heating - loss;
    }

    @Override
    public void accept(double joules, ReactorCore core) {
        steam.accept(joules, core);
    }

    @Override
    public void startAt(
            double power, dev.criticality.core.reactor.ReactorInputs inputs, ReactorCore core) {
        steam.startAt(power, inputs, core);
        // Start with a filled pool and no net heating.
        inputs.coolantHeating = 0.0;
        // Set so the next readings treat the pool as filled until prepare rechecks the core.
        empty = false;
    }

    @Override
    public void prime() {
        steam.prime();
    }

    public SteamGeneratorSink steam() {
        return steam;
    }

    public double heating() {
        return heating;
    }

    public double loss() {
        return loss;
    }

    public int heaters() {
        return heaters;
    }

    public boolean frozen() {
        return frozen;
    }

    // -- HeatSink delegation ------------------------------------------------

    @Override
    @Nullable
    public FluidHandler fluidInputs() {
        return steam.fluidInputs();
    }

    @Override
    @Nullable
    public FluidHandler fluidOutputs() {
        return steam.fluidOutputs();
    }

    @Override
    public List<Component> outputChannels() {
        return steam.outputChannels();
    }

    @Override
    @Nullable
    public FluidTank outputTank(int channel) {
        return steam.outputTank(channel);
    }

    @Override
    @Nullable
    public EnergyHandler energy() {
        return steam.energy();
    }

    @Override
    public boolean hasPumps() {
        return true;
    }

    @Override
    public double loopMass() {
        return steam.loopMass();
    }

    @Override
    public double venting() {
        return steam.venting();
    }

    @Override
    public void readings(List<Reading> out) {
        steam.readings(out);

        if (empty) {
            out.add(
                    Reading.word(
                            "pool_temperature",
                            "pool_temperature.empty",
                            Level.WARNING,
                            "pool_temperature.empty.detail",
                            Format.celsius(FILL_TEMPERATURE)));
        } else {
            // Frozen takes priority; otherwise a cold pool below 360 °C warns.
            Level level =
                    frozen
                            ? Level.ALARM
                            : coldPool < COLD_WARNING ? Level.WARNING : Level.NORMAL;
            // Margin above the lead's melting point, which is negative once the pool is below it.
            String margin = String.format(Locale.ROOT, "%.0f K", coldPool - freezingPoint);
            out.add(
                    Reading.of(
                            "pool_temperature",
                            Format.celsius(coldPool),
                            level,
                            frozen ? "pool_temperature.frozen" : "pool_temperature.detail",
                            Format.celsius(coldPool),
                            margin,
                            Format.celsius(hotPool),
                            Format.celsius(freezingPoint)));
        }

        String each = Format.power(HEATER_POWER);
        String hold = Format.celsius(HOLD);
        String lost = Format.power(loss);
        // Heater states are checked in order: none fitted, power-starved, actively heating
        // (showing the heat actually delivered), then standby.
        if (heaters == 0) {
            out.add(
                    Reading.word(
                            "pool_heaters",
                            "pool_heaters.none",
                            Level.WARNING,
                            "pool_heaters.detail",
                            "0",
                            each,
                            hold,
                            lost));
        } else if (heatersStarved) {
            out.add(
                    Reading.word(
                            "pool_heaters",
                            "pool_heaters.no_power",
                            Level.ALARM,
                            "pool_heaters.detail",
                            String.valueOf(heaters),
                            each,
                            hold,
                            lost));
        } else if (heaterDemand > 0.0) {
            out.add(
                    new Reading(
                            "pool_heaters",
                            "pool_heaters.on",
                            new String[] {Format.power(heating)},
                            Level.WARNING,
                            "pool_heaters.detail",
                            new String[] {String.valueOf(heaters), each, hold, lost}));
        } else {
            out.add(
                    Reading.word(
                            "pool_heaters",
                            "pool_heaters.standby",
                            Level.NORMAL,
                            "pool_heaters.detail",
                            String.valueOf(heaters),
                            each,
                            hold,
                            lost));
        }
    }

    @Override
    public void save(CompoundTag tag) {
        // Pool temperatures, the frozen flag and heater state are all recomputed by prepare from
        // the core, so only the steam loop is saved.
        steam.save(tag);
    }

    @Override
    public void load(CompoundTag tag) {
        steam.load(tag);
    }
}
