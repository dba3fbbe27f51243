/*
 * Pulls water into a 4000 mB tank from water source blocks touching its bottom and four horizontal
 * faces, then passes it on to neighbouring fluid handlers. serverTick recounts the sources into
 * the sources field every 20 game ticks. When that count is at least 2 it adds water, and it then
 * offers the tank's contents to each of the six neighbours in turn. inspect shows a rate worked
 * out from the same field with the same formula, and other blocks reach the tank through a
 * TankGroup that marks it as an output.
 */
package dev.criticality.content.machine.intake;

import dev.criticality.content.machine.ModMachines;
import dev.criticality.inspect.Inspectable;
import dev.criticality.inspect.Inspection;
import dev.criticality.inspect.Inspector;
import dev.criticality.platform.BaseBlockEntity;
import dev.criticality.platform.Caps;
import dev.criticality.platform.DataContext;
import dev.criticality.transfer.CapabilityHost;
import dev.criticality.transfer.FluidHandler;
import dev.criticality.transfer.FluidTank;
import dev.criticality.transfer.TankGroup;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

// Collects water from adjacent source blocks (below and the four horizontal sides) into its internal
// tank. With at least two sources it gains 50 mB/t per source, capped at 250 mB/t, and each tick
// pushes up to 250 mB into every neighbouring fluid handler that is not itself a fluid block.
public class WaterIntakeBlockEntity extends BaseBlockEntity implements CapabilityHost, Inspectable {
    private static final int CAPACITY = 4000;
    private static final int PER_SOURCE = 50;
    private static final int MAX_RATE = 250;
    private static final int PUSH = 250;

    /**
     * UP is left out, so a source above never counts, while the push loop in serverTick still
     * visits all six directions.
     */
    private static final Direction[] INTAKE_FACES = {
        Direction.DOWN, Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST
    };

    /**
     * The fluid predicate returns false for every fluid; water enters only through tank.set in
     * serverTick, and each content change calls setChanged.
     */
    private final FluidTank tank = new FluidTank(CAPACITY, f -> false, this::setChanged);
    private final TankGroup output = new TankGroup().output(tank);

    /**
     * Last counted number of adjacent water sources, from 0 to 5. writeData does not save it, so
     * after loading it stays 0, and nothing is produced, until the next game time divisible by 20.
     */
    private int sources;

    public WaterIntakeBlockEntity(BlockPos pos, BlockState state) {
        super(ModMachines.WATER_INTAKE_TYPE.get(), pos, state);
    }

    @Override
    public void inspect(Inspection out, BlockPos pos) {
        // Same formula as serverTick: 3 sources give min(250, 150) = 150 mB/t, while 0 or 1 source
        // gives 0.
        int rate = sources >= 2 ? Math.min(MAX_RATE, sources * PER_SOURCE) : 0;
        out.text("sources", String.valueOf(sources),
            sources >= 2 ? Inspection.Tone.NORMAL : Inspection.Tone.ALARM);
        out.text("output", rate + " mB/t", rate > 0 ? Inspection.Tone.GOOD : Inspection.Tone.DIM);
        if (sources < 2) out.note("intake.needs_water", Inspection.Tone.WARNING);
        Inspector.tank(out, tank.fluid(0), tank.capacity());
    }

    /** Called once per server tick; recounts the adjacent water sources every 20 ticks. */
    public void serverTick() {
        // Between recounts the previous count is reused, so a placed or removed source takes
        // effect up to 19 ticks late.
        if (level.getGameTime() % 20L == 0L) {
            sources = 0;
            for (Direction face : INTAKE_FACES) {
                FluidState fluid = level.getFluidState(worldPosition.relative(face));
                if (fluid.is(FluidTags.WATER) && fluid.isSource()) sources++;
            }
        }
        if (sources >= 2) {
            int rate = Math.min(MAX_RATE, sources * PER_SOURCE);
            // Clamped to capacity: 3900 mB plus 150 gives min(4000, 4050) = 4000, and the
            // remaining 50 mB is not stored.
            tank.set(Fluids.WATER, Math.min(CAPACITY, tank.amount() + rate));
        }
        if (tank.isEmpty()) return;
        // Each neighbour is offered at most 250 mB and the amount is re-read per face, so with
        // 1000 mB and six takers the first four get 250 each and the loop stops once the tank is
        // empty.
        for (Direction dir : Direction.values()) {
            if (tank.isEmpty()) break;
            BlockPos neighborPos = worldPosition.relative(dir);
            // Positions holding any fluid are skipped, so water is never pushed back into the
            // source blocks it came from or into other fluid blocks.
            if (!level.getFluidState(neighborPos).isEmpty()) continue;
            // dir.getOpposite() is the neighbour's face that touches this block.
            FluidHandler handler = Caps.fluids(level, neighborPos, dir.getOpposite());
            if (handler == null) continue;
            int offered = Math.min(PUSH, tank.amount());
            int filled = handler.fill(Fluids.WATER, offered, false);
            if (filled > 0) {
                // Only the amount the handler reports as filled is drained, so a receiver with
                // little room takes less than it was offered.
                tank.drain(filled, false);
            }
        }
    }

    @Override @Nullable
    public FluidHandler fluidHandler(@Nullable Direction side) {
        // The same output group is returned for every side, a null side included.
        return output;
    }

    @Override
    protected void readData(CompoundTag tag, DataContext ctx) {
        tank.load(tag, "Tank");
    }

    @Override
    protected void writeData(CompoundTag tag, DataContext ctx) {
        tank.save(tag, "Tank");
    }

    @Override
    protected void writeSync(CompoundTag tag, DataContext ctx) {}

    @Override
    protected void readSync(CompoundTag tag, DataContext ctx) {}
}
