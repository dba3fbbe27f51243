package dev.criticality.content.power;

import dev.criticality.config.CriticalityConfig;
import dev.criticality.inspect.Inspection;
import dev.criticality.platform.Caps;
import dev.criticality.platform.DataContext;
import dev.criticality.transfer.EnergyHandler;
import dev.criticality.transfer.EnergyStorage;
import dev.criticality.util.Format;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Everything that produces power shares one shape: an energy buffer, push output, and the
 * conversion from heat or fuel into joules and finally into FE. Subclasses supply the fuel.
 */
public abstract class GeneratorBlockEntity extends PowerMachineBlockEntity {
    protected final EnergyStorage energy;
    private final long push;
    /** Joules not yet carried by whole FE. */
    private double joules;
    /** What this generator produced last tick, in watts. */
    protected double power;

    protected GeneratorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state,
                                   long capacity, long push) {
        super(type, pos, state);
        this.energy = new EnergyStorage(capacity, 0, push, this::setChanged);
        this.push = push;
    }

    /** Generate for one tick; returns watts produced. */
    protected abstract double generate();

    @Override
    protected final void serverTick() {
        // The config is read every tick, so a change takes effect right away; fractions held in
        // joules are converted at the new rate.
        double jpf = CriticalityConfig.JOULES_PER_FE.getAsDouble();
        // Negative output is clamped so a subclass can never drain the buffer.
        power = Math.max(0, generate());
        // Watts times the 0.05 s tick gives joules for this tick.
        joules += power * 0.05;
        // Only whole FE enter the buffer; the leftover joules carry into the next tick.
        long fe = (long) (joules / jpf);
        if (fe > 0) {
            energy.generate(fe);
            joules -= fe * jpf;
        }
        pushEnergy();
        // Above 1 W, so rounding noise does not count as active.
        setActive(power > 1);
    }

    /**
     * True when the buffer has free room for one tick of output at the given wattage, and
     * for at least one FE.
     */
    protected boolean hasRoomFor(double watts) {
        double fe = watts * 0.05 / CriticalityConfig.JOULES_PER_FE.getAsDouble();
        // At least 1 FE, so a low wattage never counts as fitting into a buffer with no space.
        return energy.capacity() - energy.stored() >= Math.max(1, fe);
    }

    /** Each face separately: never sum free space around the block. */
    private void pushEnergy() {
        // One budget, at most push, is shared by all six faces; each face takes what it accepts
        // from what is left.
        long available = Math.min(energy.stored(), push);
        for (Direction side : Direction.values()) {
            if (available <= 0) return;
            // The neighbour is asked for the face that touches this block.
            EnergyHandler target = Caps.energy(level, worldPosition.relative(side), side.getOpposite());
            if (target == null || !target.canInsert()) continue;
            long sent = target.insert(available, false);
            if (sent > 0) {
                energy.consume(sent);
                available -= sent;
            }
        }
    }

    public EnergyStorage energy() {
        return energy;
    }

    public double power() {
        return power;
    }

    /** FE per tick this generator produces. */
    public double feRate() {
        return power * 0.05 / CriticalityConfig.JOULES_PER_FE.getAsDouble();
    }

    // --- Reporting common to every generator ------------------------------------------------

    @Override
    public void describe(PowerPanel.Layout out) {
        double fe = feRate();
        out.reading("output", Format.energyRate(fe), fe > 0.01 ? Inspection.Tone.GOOD : Inspection.Tone.DIM);
        describeMore(out);
        out.energy(energy);
    }

    /** Fuel gauges, tanks and status for the concrete generator. */
    protected abstract void describeMore(PowerPanel.Layout out);

    @Override
    public @Nullable EnergyHandler energyHandler(@Nullable Direction side) {
        return energy;
    }

    @Override
    public void writeMenuData(FriendlyByteBuf buf) {
        // Write order has to match readMenuData exactly, with the subclass state last.
        buf.writeVarLong(energy.stored());
        buf.writeDouble(power);
        writeState(buf);
    }

    @Override
    public void readMenuData(FriendlyByteBuf buf) {
        energy.setStored(buf.readVarLong());
        power = buf.readDouble();
        readState(buf);
    }

    @Override
    protected void readData(CompoundTag tag, DataContext context) {
        energy.load(tag, "Energy");
        // Leftover joules are saved so fractions of an FE survive a reload.
        joules = tag.getDouble("Joules");
        load(tag, context);
    }

    @Override
    protected void writeData(CompoundTag tag, DataContext context) {
        energy.save(tag, "Energy");
        tag.putDouble("Joules", joules);
        save(tag, context);
    }
}
