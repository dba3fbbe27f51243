package dev.criticality.reactor;

import dev.criticality.core.reactor.ReactorCore;
import dev.criticality.core.reactor.ReactorDesign;
import dev.criticality.core.reactor.ReactorInputs;
import dev.criticality.core.reactor.ThoriumBlanket;
import dev.criticality.util.Format;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;

/**
 * The molten-salt loop of a thorium breeder: the fuel-salt loop, and a blanket of thorium salt round
 * the core. Neutrons leaking into the blanket breed protactinium, which decays into fissile
 * uranium; protactinium separators, while they run, draw it out of the flux into a decay tank so
 * fewer neutrons are lost to it.
 */
public class BreederSaltSink extends MoltenSaltSink {

    /** Pieces of thorium salt one blanket column holds. */
    private static final double PIECES_PER_COLUMN = 1.5;

    /** The share of the blanket's protactinium each separator draws out per second. */
    private static final double SEPARATION_PER_SEPARATOR = 0.0025;

    /** Below this power the breeding readout shows "---". */
    private static final double BREEDING_READOUT_POWER = 0.01;

    private final ThoriumBlanket blanket = new ThoriumBlanket();
    @Nullable private ReactorDesign design;
    private int fuelColumns = 1;
    private int blanketColumns;
    private int separators;
    private boolean separating;
    private double burnupScale = 1.0;
    private double conversion;
    private double power;

    @Override
    public void configure(ReactorType type, ReactorLattice lattice, ReactorParts parts) {
        super.configure(type, lattice, parts);
        design = type.design;
        // Never below 1, so perPiece and the blanket capacity never divide by zero for a lattice
        // without fuel zones.
        fuelColumns = Math.max(1, lattice.geometry().zoneCount());
        blanketColumns = lattice.geometry().blanketCells();
        // Capacity example: 4 blanket columns over 2 fuel columns give a capacity of 2.0 core
        // loads.
        separators = parts.protactiniumSeparators();
        // In core loads, as the fast breeder counts it: each blanket column against one fuel column.
        blanket.setCapacity((double) blanketColumns / fuelColumns);
    }

    /** One piece of thorium salt, in core loads. */
    private double perPiece() {
        // A blanket column is 1/fuelColumns core loads and holds 1.5 pieces. With 2 fuel columns,
        // one piece is 1/3 of a core load.
        return 1.0 / (PIECES_PER_COLUMN * fuelColumns);
    }

    @Override
    public void prepare(ReactorInputs inputs, double ambientTemperature, ReactorCore core) {
        super.prepare(inputs, ambientTemperature, core);
        // Kept for accept, which advances the blanket and the burn rate on the same time scale.
        burnupScale = inputs.burnupTimeScale;
        // The separators work the salt while it is in the loop.
        separating = separators > 0 && level() > 0.02;
        // Without a design the blanket adds no reactivity.
        inputs.blanketReactivity = design == null ? 0.0 : blanket.reactivity(design);
    }

    @Override
    public void startAt(double power, ReactorInputs inputs, ReactorCore core) {
        super.startAt(power, inputs, core);
        // Set on start-up as well, so the first step already sees the blanket's current load.
        inputs.blanketReactivity = design == null ? 0.0 : blanket.reactivity(design);
    }

    @Override
    public void accept(double joules, ReactorCore core) {
        super.accept(joules, core);
        if (design == null) return;
        // Example: 4 separators draw out 0.01 of the protactinium per second. Stopped separators
        // draw none.
        double separation = separating ? separators * SEPARATION_PER_SEPARATOR : 0.0;
        // 0.05 is one tick in seconds, because the separation share is per second.
        blanket.advance(design, core.blanketFlux(), core.fissionPower(), separation, 0.05, burnupScale);
        power = core.fissionPower();
        // Fuel burnt per second in core loads. With zero power the conversion reads 0 instead of
        // dividing by zero.
        double burnRate = power * burnupScale / design.fuelLifetime;
        // Net breeding over burning. A value of 1.0 means the blanket makes as much fissile as the
        // core burns.
        conversion = burnRate > 0.0 ? (blanket.breedingRate() - blanket.lossRate()) / burnRate : 0.0;
    }

    /** Pieces of thorium salt the blanket has room for. */
    public int thoriumRoom() {
        // The 1e-6 keeps rounding error, such as 2.9999999, from dropping a whole piece.
        return (int) Math.floor((blanket.capacity() - blanket.thorium()) / perPiece() + 1e-6);
    }

    /** Thorium salt in the blanket, in whole pieces. */
    public int thoriumPieces() {
        return (int) Math.floor(blanket.thorium() / perPiece() + 1e-6);
    }

    /** Adds up to {@code pieces} of thorium salt; returns how many went in. */
    public int addThorium(int pieces, boolean simulate) {
        // A negative request takes nothing.
        int taken = Math.min(Math.max(0, pieces), thoriumRoom());
        // A simulated add changes nothing. The blanket is handed core loads, not pieces.
        if (!simulate && taken > 0) blanket.addThorium(taken * perPiece(), false);
        return taken;
    }

    public ThoriumBlanket blanket() {
        return blanket;
    }

    /** Fissile bred for every unit burnt. */
    public double conversion() {
        return conversion;
    }

    /** Whether the separators are drawing protactinium out of the blanket. */
    public boolean separating() {
        return separating;
    }

    public int separators() {
        return separators;
    }

    @Override
    public void readings(List<ReactorReadout.Reading> out) {
        super.readings(out);
        int loaded = thoriumPieces();
        // Total room in pieces, with the same rounding as thoriumPieces.
        int capacity = (int) Math.floor(blanket.capacity() / perPiece() + 1e-6);
        // No blanket columns: never an alarm. An empty blanket raises an alarm; under a quarter
        // full raises a warning. Integer division means a capacity under 4 pieces only ever raises
        // the alarm.
        ReactorReadout.Level level = blanketColumns == 0 ? ReactorReadout.Level.NORMAL
                : loaded == 0 ? ReactorReadout.Level.ALARM
                : loaded < capacity / 4 ? ReactorReadout.Level.WARNING : ReactorReadout.Level.NORMAL;
        // The 1e-9 floor keeps the shares from dividing by zero when the blanket has no capacity.
        out.add(ReactorReadout.Reading.of("thorium_blanket", loaded + " / " + capacity, level,
                separating ? "thorium_blanket.separating" : "thorium_blanket.detail",
                Format.percent(blanket.protactinium() / Math.max(1e-9, blanket.capacity())),
                Format.percent(blanket.decaying() / Math.max(1e-9, blanket.capacity())),
                Format.percent(blanket.uranium() / Math.max(1e-9, blanket.capacity())),
                String.valueOf(separators)));
        // Below 0.01 power the ratio shows "---" and never warns, since burning is too slow to
        // judge.
        String value = power < BREEDING_READOUT_POWER ? "---" : String.format(Locale.ROOT, "%.2f", conversion);
        ReactorReadout.Level breeding = power < BREEDING_READOUT_POWER ? ReactorReadout.Level.NORMAL
                : conversion >= 1.0 ? ReactorReadout.Level.GOOD : ReactorReadout.Level.WARNING;
        out.add(ReactorReadout.Reading.of("thorium_breeding", value, breeding, "thorium_breeding.detail",
                Format.percent(blanket.uranium() / Math.max(1e-9, blanket.capacity()))));
    }

    @Override
    public void save(CompoundTag tag) {
        super.save(tag);
        CompoundTag blanketTag = new CompoundTag();
        // The blanket's state goes into its own sub-tag. load reads back the same "Blanket" key.
        blanket.save(new NbtState(blanketTag));
        tag.put("Blanket", blanketTag);
    }

    @Override
    public void load(CompoundTag tag) {
        super.load(tag);
        // A tag without "Blanket" hands the blanket an empty compound.
        blanket.load(new NbtState(tag.getCompound("Blanket")));
    }
}
