package dev.criticality.reactor;

import dev.criticality.config.CriticalityConfig;
import dev.criticality.core.MathUtil;
import dev.criticality.core.Units;
import dev.criticality.core.power.Stirling;
import dev.criticality.core.reactor.ReactorCore;
import dev.criticality.core.reactor.ReactorDesign;
import dev.criticality.core.reactor.ReactorInputs;
import dev.criticality.transfer.EnergyHandler;
import dev.criticality.transfer.EnergyStorage;
import dev.criticality.util.Format;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;

/**
 * Stirling-engine heat sink: an array of converters turning core heat straight into FE.
 *
 * <p>Efficiency is a fixed share of the Carnot limit between the condenser temperature (hot end)
 * and ambient plus a fixed rise (cold end): <pre>eta = kappa * (1 - Tc / Th)</pre>
 */
public final class StirlingSink implements HeatSink {

  /** Heat one converter draws at full load. */
  public static final double HEAT_PER_CONVERTER = 500.0e3;

  /** Kappa, the share of the Carnot limit the converters reach. */
  public static final double CARNOT_SHARE = Stirling.CARNOT_SHARE;

  /**
   * Lowest hot-end temperature assumed when sizing demand; also the inlet temperature this sink
   * reports to the core.
   */
  public static final double HEAD_FLOOR = Units.fromCelsius(600.0);

  /** Rise of the cold end above ambient. */
  private static final double COLD_END_RISE = 30.0;

  /** Rate at which demand falls, as a fraction of rated heat per second. */
  public static final double SHED_RATE = 0.010;

  /** Rate at which demand rises, as a fraction of rated heat per second. */
  public static final double PICKUP_RATE = 0.010;

  /** Hot-end temperature assumed when sizing the grid buffer. */
  private static final double RATED_HEAD = Units.fromCelsius(650.0);

  /** Grid buffer depth, in ticks of rated output. */
  private static final int BUFFER_TICKS = 40;

  /** Floor for the grid buffer's capacity. */
  private static final long MIN_ENERGY = 10_000L;

  /**
   * Capacity starts at the floor and is resized by configure and load; the rate arguments are
   * taken as given by EnergyStorage.
   */
  private final EnergyStorage energy = new EnergyStorage(MIN_ENERGY, 0, Long.MAX_VALUE, () -> {});

  /** Design cached by configure. */
  private @Nullable ReactorDesign design;

  private int converters;
  private int zones;
  private double ambient = Units.fromCelsius(20.0);
  private double demand;
  private double heat;
  private double electric;
  private double dumped;
  private double efficiency;
  private double head;
  /**
   * Kept between zero and one FE's worth of joules, so fractional output is never lost or double
   * counted.
   */
  private double joulesCarry;// sub-FE residue carried to the next tick
  /**
   * Set after every generate, start and load so the next prepare sees only what the grid drew
   * since.
   */
  private long storedAfter;// stored level after the last generate; its drop is what the grid drew
  private double sent;
  /** Heat-pipe readings copied from the core each tick. */
  private double pipeLoad, pipeCapacity, pipeTemperature, hottestPipe;
  private int driedOut, split;

  @Override
  public void configure(ReactorType type, ReactorLattice lattice, ReactorParts parts) {
    design = type.design;
    converters = parts.stirlingConverters();
    zones = lattice.geometry().zoneCount();
    // Heat the full lattice could make, used so a large converter count cannot size the buffer
    // past what the core supplies.
    double fullCore = zones * lattice.height() * type.design.powerPerFuelBlock;
    double rated =
      Math.min(converters * HEAT_PER_CONVERTER, fullCore) * efficiency(RATED_HEAD);
    // Buffer holds BUFFER_TICKS ticks of rated output
    energy.setCapacity(
      Math.max(MIN_ENERGY, (long) Math.ceil(rated * 0.05 / CriticalityConfig.JOULES_PER_FE.getAsDouble() * BUFFER_TICKS)));
  }

  /** Rated heat from the actual core, capped by the converter count. */
  private double ratedHeat(ReactorCore core) {
    // Passive heat is taken off first and the result floored at zero, so a core whose passive loss
    // exceeds nominal rates at zero.
    return Math.min(converters * HEAT_PER_CONVERTER, Math.max(0, core.nominalHeat() - core.passiveHeat()));
  }

  /**
   * The cold end: ambient plus a fixed rise.
   */
  private double coldEnd() {
    return ambient + COLD_END_RISE;
  }

  /**
   * Carnot at this hot end, scaled by the real-engine share. Zero below the cold end.
   */
  public double efficiency(double temperature) {
    return Stirling.efficiency(temperature, coldEnd());
  }

  @Override
  public void prepare(ReactorInputs inputs, double ambientTemperature, ReactorCore core) {
    double dt = 0.05;
    ambient = ambientTemperature;
    // The drop in stored energy since the last accept is what the grid took; a rise counts as
    // zero. It is converted to watts over one tick.
    sent = Math.max(0, storedAfter - energy.stored()) * CriticalityConfig.JOULES_PER_FE.getAsDouble() / dt;

    double rated = ratedHeat(core);
    // Efficiency estimate from the current condenser temperature, never below the head floor
    double eta = efficiency(Math.max(core.condenserTemperature(), HEAD_FLOOR));
    double room = (energy.capacity() - energy.stored()) * CriticalityConfig.JOULES_PER_FE.getAsDouble();
    // Demand is sized so the electricity made fits the free buffer space; below one percent
    // efficiency the sink asks for nothing, which also avoids dividing by a tiny eta.
    double wanted = eta > 0.01 ? Math.min(rated, room / eta / dt) : 0.0;
    if (wanted > demand) {
      // Demand rises at most one percent of rated heat per second, never overshooting what is
      // wanted.
      demand = Math.min(wanted, demand + PICKUP_RATE * rated * dt);
    } else {
      // When falling, demand first drops to the heat actually taken last tick, then sheds at the
      // same rate, but not below what is wanted.
      demand = Math.max(wanted, Math.min(demand, heat) - SHED_RATE * rated * dt);
    }
    inputs.heatSinkCapacity = demand * dt;

    // The reported inlet is always the head floor, and this sink never asks for pumping.
    inputs.inletTemperature = HEAD_FLOOR;
    inputs.pumpDemand = 0.0;
  }

  @Override
  public void accept(double joules, ReactorCore core) {
    double dt = 0.05;
    double joulesPerFe = CriticalityConfig.JOULES_PER_FE.getAsDouble();
    heat = joules / dt;
    head = core.condenserTemperature();
    // Efficiency is zeroed when no heat arrived, so the readout shows no conversion while idle.
    efficiency = joules > 0 ? efficiency(head) : 0.0;

    double made = joules * efficiency + joulesCarry;
    // Only whole FE are generated; the remainder carries into the next tick.
    long whole = (long) Math.floor(made / joulesPerFe);
    long fitted = energy.generate(whole);
    joulesCarry = MathUtil.clamp(made - whole * joulesPerFe, 0.0, joulesPerFe);
    electric = joules * efficiency / dt;
    // FE the buffer refused, reported as dumped power in watts.
    dumped = (whole - fitted) * joulesPerFe / dt;
    storedAfter = energy.stored();

    // Heat-pipe readings for the readout
    pipeLoad = core.heatPipeLoad();
    pipeCapacity = core.heatPipeCapacity();
    pipeTemperature = core.averageCoolantTemperature();
    hottestPipe = core.maxCoolantTemperature();
    split = core.failedPipeZones();
    // Count the zones that have dried out
    driedOut = 0;
    // Dried-out zones are recounted from zero each tick.
    for (int zone = 0; zone < core.zoneCount(); zone++) if (core.zoneDriedOut(zone)) {
      driedOut++;
    }
  }

  @Override
  public void startAt(double power, ReactorInputs inputs, ReactorCore core) {
    // Start at the given power level with an open drain
    ReactorDesign reactor = design != null ? design : core.design();
    // Inlet starts below the nominal outlet by the coolant rise scaled to the starting power, and
    // an unbounded sink capacity lets the core shed heat freely on the first tick.
    inputs.inletTemperature = reactor.nominalOutletTemperature() - reactor.coolantRise * power;
    inputs.heatSinkCapacity = Double.POSITIVE_INFINITY;
    inputs.pumpDemand = 0.0;
    // Uses the core's nominal heat without subtracting passive heat, unlike ratedHeat.
    demand = power * Math.min(converters * HEAT_PER_CONVERTER, core.nominalHeat());
    heat = demand;

    // Buffer precharged to half
    energy.setStored(energy.capacity() / 2);
    storedAfter = energy.stored();
  }

  @Override
  public @Nullable EnergyHandler energy() {
    return energy;
  }

  @Override
  public double hum(ReactorCore core) {
    // Loading tone: how much of the rated converter set is actually taking heat
    double rated = ratedHeat(core);
    // Zero when there is no rated heat, so the tone never divides by zero.
    return rated > 0 ? MathUtil.clamp(heat / rated, 0.0, 1.0) : 0.0;
  }

  public EnergyStorage buffer() {
    return energy;
  }

  /**
   * The array's current electrical output (W, this tick).
   */
  public double electricPower() {
    return electric;
  }

  /**
   * Heat drawn by the converters this tick, in watts.
   */
  public double heatTaken() {
    return heat;
  }

  /**
   * Power lost because the buffer could not take all that was made.
   */
  public double dumped() {
    return dumped;
  }

  public int converters() {
    return converters;
  }

  @Override
  public void readings(List<ReactorReadout.Reading> out) {
    // Heat-pipe state first
    String zonesText = String.valueOf(zones);
    String[] detail = {
      zonesText,
      Format.celsius(pipeTemperature),
      Format.celsius(hottestPipe),
      Format.percent(pipeCapacity),
      design == null ? "" : Format.celsius(design.heatPipeWorkingTemperature),
      design == null ? "" : Format.celsius(design.heatPipeMaxTemperature)
    };
    // Alarms are checked first: a split pipe outranks dry-out, which outranks the cold-start
    // states.
    if (split > 0) {
      out.add(
        new ReactorReadout.Reading(
          "heat_pipes", "heat_pipes.split", new String[]{String.valueOf(split)},
          ReactorReadout.Level.ALARM, "heat_pipes.split.detail", detail));
    } else if (driedOut > 0) {
      out.add(
        ReactorReadout.Reading.word(
          "heat_pipes", "heat_pipes.dryout", ReactorReadout.Level.ALARM, "heat_pipes.detail",
          detail));
    } else if (pipeCapacity < 0.005) {
      // Pipes frozen: cold start
      out.add(
        ReactorReadout.Reading.word(
          "heat_pipes", "heat_pipes.frozen", ReactorReadout.Level.NORMAL, "heat_pipes.cold",
          detail));
    } else if (pipeCapacity < 0.99) {
      // Pipes thawing: capacity still recovering
      out.add(
        new ReactorReadout.Reading(
          "heat_pipes", "heat_pipes.waking", new String[]{Format.percent(pipeCapacity)},
          ReactorReadout.Level.WARNING, "heat_pipes.cold", detail));
    } else {
      out.add(
        ReactorReadout.Reading.of(
          "heat_pipes", Format.percent(pipeLoad),
          pipeLoad > 0.90 ? ReactorReadout.Level.WARNING : ReactorReadout.Level.NORMAL,
          "heat_pipes.detail", detail));
    }

    String heads = Format.celsius(head);
    String[] converterDetail = {
      String.valueOf(converters),
      Format.power(heat),
      heads,
      Format.percent(efficiency),
      Format.celsius(coldEnd()),
      Format.power(dumped)
    };
    // Zero or negative heat shows the idle reading with the head floor the converters wait for.
    if (heat <= 0) {
      // No heat taken: converters idle, waiting for the head
      out.add(
        ReactorReadout.Reading.word(
          "converters", "converters.idle", ReactorReadout.Level.NORMAL, "converters.idle.detail",
          String.valueOf(converters), Format.celsius(HEAD_FLOOR)));
    } else {
      out.add(
        ReactorReadout.Reading.of(
          "converters", Format.power(electric),
          dumped > 0 ? ReactorReadout.Level.WARNING : ReactorReadout.Level.GOOD,
          "converters.detail", converterDetail));
    }

    double fill = energy.fillRatio();
    out.add(
      ReactorReadout.Reading.of(
        "grid", Format.power(sent), ReactorReadout.Level.NORMAL, "grid.detail",
        Format.energy(energy.stored()), Format.energy(energy.capacity()), Format.percent(fill)));
  }

  @Override
  public void save(CompoundTag tag) {
    tag.putLong("EnergyCapacity", energy.capacity());
    energy.save(tag, "Energy");
    tag.putDouble("Demand", demand);
    tag.putDouble("Heat", heat);
  }

  @Override
  public void load(CompoundTag tag) {
    // Capacity is restored before the stored level so loading the level is not limited by the
    // floor capacity.
    energy.setCapacity(Math.max(MIN_ENERGY, tag.getLong("EnergyCapacity")));
    energy.load(tag, "Energy");
    demand = tag.getDouble("Demand");
    heat = tag.getDouble("Heat");
    // Resets the grid draw baseline so the first tick after loading reports no spurious transfer.
    storedAfter = energy.stored();
  }
}
