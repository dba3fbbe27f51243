/*
 * Couples a once-through superheated steam generator on a sodium loop with a thorium blanket, and
 * reports the blanket's load and its breeding ratio. Every tick hook passes to the steam loop
 * first and then updates the blanket. prepare and startAt put the blanket's reactivity into the
 * reactor inputs, and accept advances the blanket and recomputes the conversion ratio. Blanket
 * contents are counted in whole assemblies of 1/fuelColumns each, so configure must run before any
 * of the assembly methods give meaningful counts. The blanket is persisted under its own sub-tag
 * next to the steam loop's keys.
 */
package dev.criticality.reactor;

import dev.criticality.core.plant.SteamGrade;
import dev.criticality.core.reactor.ReactorCore;
import dev.criticality.core.reactor.ReactorDesign;
import dev.criticality.core.reactor.ReactorInputs;
import dev.criticality.core.reactor.ThoriumBlanket;
import dev.criticality.reactor.ReactorReadout.Level;
import dev.criticality.reactor.ReactorReadout.Reading;
import dev.criticality.transfer.EnergyHandler;
import dev.criticality.transfer.FluidHandler;
import dev.criticality.transfer.FluidTank;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

/** A steam-generator loop around the core plus a surrounding thorium blanket. */
public final class FastBreederSink implements HeatSink {

    /** Below this power the breeding readout reads "---" rather than a misleading ratio. */
    private static final double BREEDING_READOUT_POWER = 0.01;

    private final SteamGeneratorSink steam =
            new SteamGeneratorSink(SteamGrade.SUPERHEATED, SteamGeneratorSink.Loop.sodium())
                    .onceThrough();

    /**
     * Holds thorium, protactinium and uranium in fractional units; the methods below turn those
     * amounts into assembly counts by dividing by perAssembly().
     */
    private final ThoriumBlanket blanket = new ThoriumBlanket();
    @Nullable private ReactorDesign design;
    /**
     * Never below 1, so perAssembly() never divides by zero, even before configure runs.
     */
    private int fuelColumns = 1;
    private int blanketColumns = 0;
    /**
     * Cached from the inputs in prepare so that accept can scale blanket burnup and the fuel burn
     * rate the same way.
     */
    private double burnupScale = 1.0;
    /**
     * Net isotopes bred per unit of fuel burned, as of the last accept; stays 0 when the burn rate
     * is not positive.
     */
    private double conversion;
    private double power;

    @Override
    public void configure(ReactorType type, ReactorLattice lattice, ReactorParts parts) {
        steam.configure(type, lattice, parts);
        this.design = type.design;
        // The blanket's capacity equals blanketColumns assemblies. For example, 4 zones and 8
        // blanket cells give 0.25 per assembly and a capacity of 2.0.
        this.fuelColumns = Math.max(1, lattice.geometry().zoneCount());
        this.blanketColumns = lattice.geometry().blanketCells();
        blanket.setCapacity(blanketColumns * perAssembly());
    }

    /** One assembly's worth of thorium, sized against the fuel columns. */
    private double perAssembly() {
        return 1.0 / fuelColumns;
    }

    @Override
    public void prepare(ReactorInputs inputs, double ambientTemperature, ReactorCore core) {
        steam.prepare(inputs, ambientTemperature, core);
        burnupScale = inputs.burnupTimeScale;
        // With no design from configure the blanket adds no reactivity.
        inputs.blanketReactivity = design == null ? 0.0 : blanket.reactivity(design);
    }

    @Override
    public void startAt(
            double power, dev.criticality.core.reactor.ReactorInputs inputs, ReactorCore core) {
        steam.startAt(power, inputs, core);
        // Same blanket contribution as prepare, so an instant start-up begins with the blanket
        // already counted.
        inputs.blanketReactivity = design == null ? 0.0 : blanket.reactivity(design);
    }

    @Override
    public void accept(double joules, ReactorCore core) {
        steam.accept(joules, core);
        // The steam loop still takes the heat without a design, but the blanket, power and
        // conversion are left as they were.
        if (design == null) {
            return;
        }
        blanket.advance(
                design,
                core.blanketFlux(),
                core.fissionPower(),
                0.0,
                0.05,
                burnupScale);
        power = core.fissionPower();
        // Breeding is expressed as a conversion ratio: isotopes made per unit of fuel burned.
        double burnRate = power * burnupScale / design.fuelLifetime;
        // Example: a breeding rate of 0.012, a loss rate of 0.002 and a burn rate of 0.01 give
        // 1.0, which readings shows as GOOD.
        conversion = burnRate > 0.0 ? (blanket.breedingRate() - blanket.lossRate()) / burnRate : 0.0;
    }

    @Override
    public void prime() {
        steam.prime();
    }

    // -- blanket maintenance ------------------------------------------------

    /** How many more assemblies the blanket can take. */
    public int assemblyRoom() {
        // The 1e-6 keeps a quotient such as 1.9999999 from flooring to 1. Example: capacity 2.0,
        // thorium 1.5 and 0.25 per assembly give 2.
        return (int) Math.floor((blanket.capacity() - blanket.thorium()) / perAssembly() + 1e-6);
    }

    public int addAssemblies(int pieces, boolean simulate) {
        // Negative requests count as zero. With simulate set, the count is returned and the
        // blanket is left unchanged, the same as in takeIrradiated.
        int taken = Math.min(Math.max(0, pieces), assemblyRoom());
        if (!simulate && taken > 0) {
            blanket.addThorium(taken * perAssembly(), false);
        }
        return taken;
    }

    /** How many irradiated assemblies can be extracted right now. */
    public int irradiatedReady() {
        // Only whole assemblies' worth of bred uranium count as ready, so part-bred material stays
        // in the blanket.
        return (int) Math.floor(blanket.uranium() / perAssembly() + 1e-6);
    }

    public int takeIrradiated(int pieces, boolean simulate) {
        int taken = Math.min(Math.max(0, pieces), irradiatedReady());
        if (!simulate && taken > 0) {
            blanket.takeUranium(taken * perAssembly(), false);
        }
        return taken;
    }

    /** Thorium assemblies currently loaded, whole. */
    public int assemblyPieces() {
        return (int) Math.floor(blanket.thorium() / perAssembly() + 1e-6);
    }

    /** Drop every assembly in the blanket. */
    public void clearBlanket() {
        // The capacity is dropped to zero and the uranium is drawn with an unbounded amount. The
        // capacity is then restored, so addAssemblies can refill the blanket afterwards.
        blanket.setCapacity(0.0);
        blanket.takeUranium(Double.POSITIVE_INFINITY, false);
        blanket.setCapacity(blanketColumns * perAssembly());
    }

    public ThoriumBlanket blanket() {
        return blanket;
    }

    public double conversion() {
        return conversion;
    }

    public SteamGeneratorSink steam() {
        return steam;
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

        int loaded = assemblyPieces();
        int ready = irradiatedReady();
        // blanketColumns / 4 is integer division. With 8 columns, 1 loaded assembly is a WARNING
        // and none is an ALARM. With 3 columns the threshold is 0, so only ALARM or NORMAL can
        // show.
        Level blanketLevel =
                blanketColumns == 0
                        ? Level.NORMAL
                        : loaded == 0 ? Level.ALARM : loaded < blanketColumns / 4 ? Level.WARNING : Level.NORMAL;

        out.add(
                Reading.of(
                        "fast_blanket",
                        loaded + " / " + blanketColumns,
                        blanketLevel,
                        "fast_blanket.detail",
                        String.valueOf(loaded),
                        String.valueOf(blanketColumns),
                        String.valueOf(ready),
                        String.format(Locale.ROOT, "%.1f", blanket.protactinium() / perAssembly())));

        // power is only set in accept, so an unconfigured or idle core shows "---".
        if (power < BREEDING_READOUT_POWER) {
            out.add(
                    Reading.of(
                            "plutonium_breeding",
                            "---",
                            Level.NORMAL,
                            "plutonium_breeding.detail",
                            String.valueOf(ready)));
        } else {
            out.add(
                    Reading.of(
                            "plutonium_breeding",
                            String.format(Locale.ROOT, "%.2f", conversion),
                            conversion >= 1.0 ? Level.GOOD : Level.WARNING,
                            "plutonium_breeding.detail",
                            String.valueOf(ready)));
        }
    }

    @Override
    public void save(CompoundTag tag) {
        steam.save(tag);
        CompoundTag blanketTag = new CompoundTag();
        blanket.save(new NbtState(blanketTag));
        // load reads the same "Blanket" key, so the two must change together.
        tag.put("Blanket", blanketTag);
    }

    @Override
    public void load(CompoundTag tag) {
        steam.load(tag);
        blanket.load(new NbtState(tag.getCompound("Blanket")));
    }
}
