package dev.criticality.inspect;

import dev.criticality.multiblock.StructureRegistry;
import dev.criticality.platform.Caps;
import dev.criticality.transfer.EnergyHandler;
import dev.criticality.transfer.FluidAmount;
import dev.criticality.transfer.FluidHandler;
import dev.criticality.util.Format;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Server-side collection of an inspection readout. */
public final class Inspector {

    private Inspector() {
    }

    /** The full readout for a goggled block, including multiblock-role handling. */
    public static Inspection inspect(ServerLevel level, BlockPos pos) {
        Inspection out = new Inspection();

        // The block describes itself.
        BlockEntity be = level.getBlockEntity(pos);
        // A block entity that describes itself wins over multiblock handling, so a controller
        // never gets a "part of" heading for its own position.
        if (be instanceof Inspectable inspectable) {
            inspectable.inspect(out, pos);
            return out;
        }
        // Multiblock body: the controller describes the whole machine, headed by the controller's name.
        BlockPos controller = StructureRegistry.controllerAt(level, pos);
        if (controller != null && level.getBlockEntity(controller) instanceof Inspectable owner) {
            // The controller's block name travels as an "@" key so the client translates it in its
            // own language.
            out.heading("part_of", Inspection.key(level.getBlockState(controller).getBlock().getDescriptionId()));
            // The controller is given the inspected part's position, not its own.
            owner.inspect(out, pos);
            return out;
        }
        // Plain blocks without a block entity produce an empty readout.
        if (be != null) contents(level, pos, out);
        return out;
    }

    /** Generic contents readout: tanks plus energy, for anything exposing the capabilities. */
    public static void contents(ServerLevel level, BlockPos pos, Inspection out) {
        FluidHandler fluids = Caps.fluids(level, pos, null);
        if (fluids != null) tanks(fluids, out);

        EnergyHandler energy = Caps.energy(level, pos, null);
        // Zero-capacity handlers are skipped so blocks that expose energy without storing any show
        // no meaningless 0 / 0 line.
        if (energy != null && energy.capacity() > 0) {
            out.text("energy", Format.energy(energy.stored()) + " / " + Format.energy(energy.capacity()));
        }
    }

    /** Every tank, in handler order, as {@code fluid: amount / capacity mB} lines. */
    public static void tanks(FluidHandler fluids, Inspection out) {
        for (int tank = 0; tank < fluids.tanks(); tank++) {
            tank(out, fluids.fluid(tank), fluids.capacity(tank));
        }
    }

    /** One tank line, or the plain "empty" line. */
    public static void tank(Inspection out, FluidAmount contents, int capacity) {
        if (contents.isEmpty()) {
            out.word("tank", "empty", Inspection.Tone.DIM);
        } else {
            out.text(Inspection.fluid(contents.fluid()), of(contents.amount(), capacity, "mB"));
        }
    }

    /** {@code amount / capacity unit}, comma-grouped. */
    public static String of(long amount, long capacity, String unit) {
        // Locale.ROOT keeps comma grouping independent of the server's locale, e.g. 12,000 /
        // 16,000 mB.
        return String.format(Locale.ROOT, "%,d / %,d %s", amount, capacity, unit);
    }

    /** A buffer's fill level as a colour tier: alarm when empty, warning below a fifth. */
    public static Inspection.Tone fill(double fraction) {
        // Zero or negative fill, including NaN-free empty buffers, is ALARM; 0.1 gives WARNING and
        // exactly 0.2 gives NORMAL.
        if (fraction <= 0) return Inspection.Tone.ALARM;
        return fraction < 0.2 ? Inspection.Tone.WARNING : Inspection.Tone.NORMAL;
    }
}
