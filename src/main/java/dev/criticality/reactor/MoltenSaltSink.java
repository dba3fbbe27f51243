package dev.criticality.reactor;

import dev.criticality.config.CriticalityConfig;
import dev.criticality.core.MathUtil;
import dev.criticality.core.Units;
import dev.criticality.core.plant.SteamGrade;
import dev.criticality.core.reactor.ReactorCore;
import dev.criticality.core.reactor.ReactorInputs;
import dev.criticality.transfer.EnergyHandler;
import dev.criticality.transfer.FluidHandler;
import dev.criticality.transfer.FluidTank;
import dev.criticality.util.Format;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

/**
 * The molten-salt loop. The fuel salt circulates through the core and can be drained into a
 * tank below it; the tank is sealed by freeze valves that stay frozen while their fans are
 * powered. A valve that thaws completely opens and drains the loop into the tank.
 *
 * The salt carries a mean burnup, shared between loop and tank, that is handed to the core.
 *
 * Heat conversion is delegated to a composed once-through SteamGeneratorSink; this sink adds
 * the valve fans, the salt inventory and the salt readouts.
 */
public class MoltenSaltSink implements HeatSink {

    /** Millibuckets of fuel salt per unit. */
    public static final int SALT_PER_ITEM = 500;
    /** Millibuckets one drain-tank block holds. */
    public static final int DRAIN_PER_BLOCK = 1000;

    /** Power in watts each freeze valve's fan draws. */
    public static final double FAN_POWER = 20000;
    /** Coolant temperature above which the valves thaw, when trips are enabled. */
    public static final double VALVE_MELT = Units.fromCelsius(750);

    /** Seconds for a valve to thaw with its fan unpowered. */
    public static final double THAW_UNPOWERED = 30;
    /** Seconds for a valve to thaw when no fill is wanted. */
    public static final double THAW_COMMANDED = 8;
    /** Seconds for a valve to thaw when the core is overheated. */
    public static final double THAW_OVERHEATED = 20;
    /** Seconds for a thawed, closed valve to harden again once its fan is back. */
    public static final double REFREEZE = 20;
    /** Seconds for an open valve to drain a full loop into the tank. */
    public static final double DRAIN_TIME = 40;
    /** Seconds for a controlled fill. */
    public static final double FILL_TIME = 120;
    /** Temperature an almost empty loop is brought to before it is filled. */
    public static final double SALT_TEMPERATURE = Units.fromCelsius(565);

    /**
     * Heat conversion is delegated here in once-through mode; this sink only adds valve fans, salt
     * inventory and salt readouts on top.
     */
    private final SteamGeneratorSink steam =
            new SteamGeneratorSink(SteamGrade.SUPERHEATED, null).onceThrough();

    private int valves;
    /**
     * Starts at 1, not 0, so level() and the drain and fill rates never divide by zero before
     * configure runs.
     */
    private int loopCapacity = 1;
    private int tankCapacity;

    /**
     * Loop and tank salt are fractional millibuckets so per-tick drain and fill steps accumulate;
     * accessors floor them with a 1e-6 tolerance.
     */
    private double loopSalt;
    private double tankSalt;
    /** Mean burnup of the salt. */
    private double burnup;
    /** Whether the loop should be filled; cleared when the valve opens. */
    private boolean fillWanted;
    /** 0 frozen .. 1 open. */
    private double thaw;
    /**
     * Once open, the valve stays open until thaw falls back to exactly 0, so a partly refrozen
     * valve keeps draining.
     */
    private boolean open;
    /** Whether the valves' fans are currently powered. */
    private boolean fanRunning;
    /** Whether the coolant is hot enough to thaw the valves. */
    private boolean overheated;

    @Override
    public void configure(ReactorType type, ReactorLattice lattice, ReactorParts parts) {
        steam.configure(type, lattice, parts);
        valves = parts.freezeValves();
        tankCapacity = parts.drainTanks() * DRAIN_PER_BLOCK;
        double fullCore = lattice.geometry().zoneCount() * lattice.height() * type.design.powerPerFuelBlock;
        // The loop holds a fixed fraction of the full-core fuel figure, rounded up and at least 1
        // millibucket.
        loopCapacity = Math.max(1, (int) Math.ceil(fullCore * SteamGeneratorSink.LOOP_MASS_PER_WATT));
        // A rebuilt plant with fewer drain tanks pushes the surplus back into the loop; anything
        // beyond loop capacity is lost.
        double excess = tankSalt - tankCapacity;
        if (excess > 0) {
            tankSalt -= excess;
            loopSalt = Math.min(loopCapacity, loopSalt + excess);
        }
    }

    /** Energy the fans of all valves draw each tick. */
    private long fanDraw() {
        // One tick is 0.05 s, so each valve draws 20000 W * 0.05 = 1000 J per tick before
        // conversion to energy units.
        return (long) Math.ceil(valves * FAN_POWER * 0.05 / CriticalityConfig.JOULES_PER_FE.getAsDouble());
    }

    @Override
    public void prepare(ReactorInputs inputs, double ambientTemperature, ReactorCore core) {
        double dt = 0.05;
        // With no valves the fans never count as running, so the valve thaws at the unpowered
        // rate.
        fanRunning = valves > 0 && steam.pumpPower().consume(fanDraw());
        overheated = inputs.tripsEnabled && loopSalt > 0
                && core.maxCoolantTemperature() > VALVE_MELT;

        // Not wanting a fill commands the valves to thaw.
        boolean asked = !fillWanted;
        // Each true condition offers a thaw time, and the shortest one is used. Unpowered and
        // commanded at once gives min(30, 8) = 8 s.
        if (!fanRunning || asked || overheated) {
            // The fastest applicable thaw rate wins.
            double time = Math.min(!fanRunning ? THAW_UNPOWERED : Double.POSITIVE_INFINITY,
                    Math.min(asked ? THAW_COMMANDED : Double.POSITIVE_INFINITY,
                            overheated ? THAW_OVERHEATED : Double.POSITIVE_INFINITY));
            // With every condition false the else branch runs instead, so time here is always
            // finite.
            thaw = Math.min(1, thaw + dt / time);
        } else {
            thaw = Math.max(0, thaw - dt / REFREEZE);
        }

        // Opening clears fillWanted, so the valve keeps thawing as commanded until a new fill is
        // requested.
        if (thaw >= 1.0 && !open) {
            // Fully thawed: the valve opens and the loop drains into the tank.
            open = true;
            fillWanted = false;
        } else if (thaw <= 0.0) {
            open = false;
        }

        if (open) {
            // Draining is limited by the loop's contents, a rate of one full loop per DRAIN_TIME,
            // and the room left in the tank.
            double moved = Math.min(loopSalt, Math.min(loopCapacity * dt / DRAIN_TIME, tankCapacity - tankSalt));
            loopSalt -= moved;
            tankSalt += moved;
        } else if (fillWanted && thaw <= 0.0 && tankSalt > 0 && loopSalt < loopCapacity) {
            // An almost empty loop is brought up to the salt temperature before filling.
            if (loopSalt <= 0.02 * loopCapacity && core.averageCoolantTemperature() < SALT_TEMPERATURE) {
                // This replaces the core temperature outright rather than heating it, so a cold
                // restart begins at the salt temperature.
                core.setUniformTemperature(SALT_TEMPERATURE);
            }
            double moved = Math.min(tankSalt, Math.min(loopCapacity * dt / FILL_TIME, loopCapacity - loopSalt));
            loopSalt += moved;
            tankSalt -= moved;
        }

        // Salt transfer runs before the steam sink prepares, so the core sees this tick's
        // inventory level.
        steam.prepare(inputs, ambientTemperature, core);
        core.setInventory(level());
    }

    @Override
    public void accept(double joules, ReactorCore core) {
        steam.accept(joules, core);
        double total = loopSalt + tankSalt;
        // Only the loop's share of the salt takes on the core's burnup. A loop holding half the
        // salt moves the mean half-way toward the core's value each tick.
        if (total > 0 && loopSalt > 0) {
            // Only the loop's share of the salt takes on the core's burnup.
            burnup += (core.circulatingBurnup() - burnup) * loopSalt / total;
            core.setCirculatingBurnup(burnup);
        }
    }

    @Override
    public void startAt(double power, ReactorInputs inputs, ReactorCore core) {
        // Starting up fills the loop from the tank at once, with the valves frozen shut.
        fillWanted = true;
        thaw = 0;
        open = false;
        fanRunning = true;
        // Unlike prepare, startup moves as much salt as fits in a single step, ignoring FILL_TIME.
        double moved = Math.min(tankSalt, loopCapacity - loopSalt);
        loopSalt += moved;
        tankSalt -= moved;
        steam.startAt(power, inputs, core);
        core.setInventory(level());
    }

    /** The loop's fill, 0..1 - the fuel fraction the core sees. */
    public double level() {
        return MathUtil.clamp(loopSalt / loopCapacity, 0, 1);
    }

    /**
     * Adds salt of the given burnup to the drain tank, limited to the room the whole inventory
     * leaves below the tank's capacity. Returns the millibuckets taken.
     */
    public int addSalt(@Nullable ReactorCore core, double saltBurnup, int amount, boolean simulate) {
        // Room counts the loop salt as well, so the whole inventory must fit in the tank and a
        // full drain always has space.
        int room = (int) Math.floor(tankCapacity - loopSalt - tankSalt + 1e-6);
        int taken = MathUtil.clamp(amount, 0, Math.max(0, room));
        if (!simulate && taken > 0) {
            double total = loopSalt + tankSalt;
            // A mass-weighted mean of the old salt and the added salt. Negative incoming burnup is
            // counted as 0.
            burnup = (burnup * total + Math.max(0, saltBurnup) * taken) / (total + taken);
            tankSalt += taken;
            if (core != null) core.setCirculatingBurnup(burnup);
        }
        return taken;
    }

    /**
     * Adds fissile material, in loads of one full loop. It first lowers the salt's burnup; what
     * is left goes into the tank as fresh salt, within the tank's room. Returns the loads used.
     */
    public double addFissile(double loads, @Nullable ReactorCore core, boolean simulate) {
        double total = loopSalt + tankSalt;
        if (loads <= 0 || loopCapacity <= 0) return 0;
        // Burnup times loops is the fissile needed to bring all salt back to zero burnup. With
        // burnup 0.1 and 2 loops of salt, up to 0.2 loads are absorbed.
        double loops = total / loopCapacity;
        double absorbed = Math.min(loads, burnup * loops);
        double room = Math.max(0, tankCapacity - total) / loopCapacity;
        double fresh = Math.min(loads - absorbed, room);
        if (!simulate) {
            if (loops > 0) burnup = Math.max(0, burnup - absorbed / loops);
            tankSalt += fresh * loopCapacity;
            if (core != null) core.setCirculatingBurnup(burnup);
        }
        return absorbed + fresh;
    }

    /** Salt in the tank beyond what a full loop needs, in millibuckets. */
    public int spareSalt() {
        // Only tank salt above what one full loop needs is spare, so taking salt never leaves too
        // little to refill the loop.
        return (int) Math.floor(Math.max(0, Math.min(tankSalt, loopSalt + tankSalt - loopCapacity)) + 1e-6);
    }

    /** Removes up to {@code amount} of the spare salt from the tank. Returns the millibuckets taken. */
    public int takeSalt(int amount, boolean simulate) {
        int taken = MathUtil.clamp(amount, 0, spareSalt());
        if (taken > 0 && !simulate) tankSalt -= taken;
        return taken;
    }

    /** The salt's mean burnup. */
    public double burnup() {
        return burnup;
    }

    /** Empties loop and tank. */
    public void clear() {
        loopSalt = 0;
        tankSalt = 0;
    }

    public int totalSalt() {
        return (int) Math.floor(loopSalt + tankSalt + 1e-6);
    }

    // ---- Accessors. ----

    public int loopSalt() {
        return (int) Math.floor(loopSalt + 1e-6);
    }

    public int tankSalt() {
        return (int) Math.floor(tankSalt + 1e-6);
    }

    public int loopCapacity() {
        return loopCapacity;
    }

    public int tankCapacity() {
        return tankCapacity;
    }

    public boolean fillWanted() {
        return fillWanted;
    }

    public void setFillWanted(boolean value) {
        fillWanted = value;
    }

    public boolean valveOpen() {
        return open;
    }

    public boolean fanRunning() {
        return fanRunning;
    }

    public SteamGeneratorSink steam() {
        return steam;
    }

    // ---- Delegated steam conversion. ----

    @Override
    public void prime() {
        steam.prime();
    }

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
        // Loop mass counts one unit per millibucket of loop salt; tank salt adds nothing.
        return loopSalt * 1.0;
    }

    @Override
    public double venting() {
        return steam.venting();
    }

    @Override
    public void readings(List<ReactorReadout.Reading> out) {
        saltReadings(out);
        steam.readings(out);
    }

    /** The fuel-salt and freeze-valve readings. */
    protected void saltReadings(List<ReactorReadout.Reading> out) {
        String[] detail = {Format.millibuckets(loopSalt()), Format.millibuckets(loopCapacity),
                Format.millibuckets(tankSalt()), Format.millibuckets(tankCapacity), Format.percent(burnup)};
        double level = level();
        // Below 2% the loop is treated as drained, the same threshold prepare uses for
        // pre-heating.
        boolean empty = level <= 0.02;
        if (open && !empty) {
            out.add(new ReactorReadout.Reading("fuel_salt", "fuel_salt.draining",
                    new String[]{Format.percent(level)}, ReactorReadout.Level.WARNING, "fuel_salt.detail", detail));
        } else if (empty) {
            // An empty loop only warns while a fill is wanted.
            out.add(ReactorReadout.Reading.word("fuel_salt", "fuel_salt.drained",
                    fillWanted ? ReactorReadout.Level.WARNING : ReactorReadout.Level.NORMAL,
                    "fuel_salt.detail", detail));
        } else if (fillWanted && level < 0.999 && tankSalt > 0) {
            out.add(new ReactorReadout.Reading("fuel_salt", "fuel_salt.filling",
                    new String[]{Format.percent(level)}, ReactorReadout.Level.WARNING, "fuel_salt.detail", detail));
        } else {
            out.add(ReactorReadout.Reading.of("fuel_salt", Format.percent(level),
                    level < 0.999 ? ReactorReadout.Level.WARNING : ReactorReadout.Level.GOOD, "fuel_salt.detail", detail));
        }

        String[] valveDetail = {String.valueOf(valves), Format.power(valves * FAN_POWER), Format.celsius(VALVE_MELT)};
        if (open) {
            out.add(ReactorReadout.Reading.word("freeze_valve", "freeze_valve.open",
                    (fillWanted || !empty) ? ReactorReadout.Level.ALARM : ReactorReadout.Level.NORMAL,
                    "freeze_valve.detail", valveDetail));
        } else if (thaw > 0 && (!fanRunning || !fillWanted || overheated)) {
            out.add(new ReactorReadout.Reading("freeze_valve",
                    !fanRunning ? "freeze_valve.no_power" : "freeze_valve.thawing",
                    new String[]{Format.percent(thaw)},
                    fanRunning && !overheated ? ReactorReadout.Level.WARNING : ReactorReadout.Level.ALARM,
                    "freeze_valve.detail", valveDetail));
        } else if (thaw > 0) {
            out.add(new ReactorReadout.Reading("freeze_valve", "freeze_valve.refreezing",
                    new String[]{Format.percent(1 - thaw)}, ReactorReadout.Level.WARNING,
                    "freeze_valve.detail", valveDetail));
        } else {
            out.add(ReactorReadout.Reading.word("freeze_valve", "freeze_valve.frozen",
                    ReactorReadout.Level.GOOD, "freeze_valve.detail", valveDetail));
        }
    }

    @Override
    public void save(CompoundTag tag) {
        steam.save(tag);
        tag.putDouble("LoopSalt", loopSalt);
        tag.putDouble("TankSalt", tankSalt);
        tag.putDouble("SaltBurnup", burnup);
        tag.putBoolean("FillWanted", fillWanted);
        tag.putDouble("Thaw", thaw);
        tag.putBoolean("ValveOpen", open);
    }

    @Override
    public void load(CompoundTag tag) {
        steam.load(tag);
        loopSalt = tag.getDouble("LoopSalt");
        tankSalt = tag.getDouble("TankSalt");
        burnup = tag.getDouble("SaltBurnup");
        fillWanted = tag.getBoolean("FillWanted");
        thaw = tag.getDouble("Thaw");
        open = tag.getBoolean("ValveOpen");
    }
}
