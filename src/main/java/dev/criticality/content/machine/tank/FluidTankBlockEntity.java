/*
 * Holds a 16000 mB tank that accepts every fluid and serves it to all sides and to
 * FluidTankBlock's right-click handling. Each content change marks the entity dirty and sets
 * syncPending. serverTick then sends the state to clients, waiting out a five-tick cooldown after
 * each send.
 */
package dev.criticality.content.machine.tank;

import dev.criticality.content.machine.ModMachines;
import dev.criticality.inspect.Inspectable;
import dev.criticality.inspect.Inspection;
import dev.criticality.inspect.Inspector;
import dev.criticality.platform.BaseBlockEntity;
import dev.criticality.platform.DataContext;
import dev.criticality.transfer.CapabilityHost;
import dev.criticality.transfer.FluidHandler;
import dev.criticality.transfer.FluidTank;
import dev.criticality.util.Format;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

// The Fluid Tank's state: a single tank that accepts any fluid. Content edits call
// setChanged() and request a client sync, sent at most once every few ticks.
public class FluidTankBlockEntity extends BaseBlockEntity implements CapabilityHost, Inspectable {
    /** 16 buckets. */
    public static final int CAPACITY = 16_000;

    /**
     * The callback runs on every content change, so several edits within one tick still leave just
     * one pending sync.
     */
    private final FluidTank tank = new FluidTank(CAPACITY, f -> true, this::onContentsChanged);
    private boolean syncPending;
    private int syncCooldown;

    public FluidTankBlockEntity(BlockPos pos, BlockState state) {
        super(ModMachines.FLUID_TANK_TYPE.get(), pos, state);
    }

    private void onContentsChanged() {
        setChanged();
        syncPending = true;
    }

    /** Called once per server tick (wired up via {@link FluidTankBlock#getTicker}). */
    public void serverTick() {
        // Timeline: a send at tick T sets the cooldown to 5, ticks T+1 to T+5 count it down, and a
        // change pending meanwhile goes out at T+6, so sends are at least six ticks apart. A
        // change made during the cooldown is delayed, not dropped.
        if (syncCooldown > 0) {
            syncCooldown--;
        } else if (syncPending) {
            syncPending = false;
            syncCooldown = 5;
            this.syncToClients();
        }
    }

    @Override
    public void inspect(Inspection out, BlockPos pos) {
        Inspector.tank(out, tank.fluid(0), tank.capacity());
        // Skipped when empty; otherwise 4000 of 16000 mB passes 0.25 to Format.percent.
        if (!tank.isEmpty())
            out.text("fill", Format.percent((double) tank.amount() / tank.capacity()));
    }

    // ------------------------------------------------------------------ capability

    public FluidTank tank() {
        return tank;
    }

    @Override
    @Nullable
    public FluidHandler fluidHandler(@Nullable Direction side) {
        // The tank itself is the handler for every side, with no split into input and output.
        return tank;
    }

    // ------------------------------------------------------------------ persistence

    @Override
    protected void readData(CompoundTag tag, DataContext ctx) {
        tank.load(tag, "Tank");
    }

    @Override
    protected void writeData(CompoundTag tag, DataContext ctx) {
        tank.save(tag, "Tank");
    }
}
