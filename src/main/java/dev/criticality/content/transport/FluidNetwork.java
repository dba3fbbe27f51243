/*
 * Models a run of pipes as one tank holding a single fluid, with a capacity of twice the per-tick
 * rate. Each tick, pull first drains neighbours on pull-mode faces into the tank. The tick then
 * simulates a fill on every other loaded neighbour to learn its demand, splits up to rate across
 * those demands with Distribution.split and the rotation, and fills for real. The face handler
 * given to neighbours can fill the tank but never drain it, and each fill marks that neighbour so
 * the push loop skips it through insertedThisTick. collectShare merges saved pipe shares into the
 * tank, and distributeShares writes an even split back.
 */
package dev.criticality.content.transport;

import dev.criticality.core.transfer.Distribution;
import dev.criticality.platform.Caps;
import dev.criticality.transfer.FluidAmount;
import dev.criticality.transfer.FluidHandler;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

/**
 * A connected run of pipes, simulated as one single-fluid tank. Faces in pull mode drain their
 * neighbours; the others receive up to {@link #rate() rate} per tick.
 */
public class FluidNetwork extends TransportNetwork {
    private final int rate;

    /**
     * The fluid can stay set while amount is 0. Every check that limits the fluid tests amount
     * first, so an emptied tank accepts any fluid at once.
     */
    private Fluid fluid = Fluids.EMPTY;
    private int amount;

    /** Ticks the network has been empty; the fluid type is forgotten after 20. */
    private int emptyTicks;

    public FluidNetwork(int rate) {
        this.rate = rate;
    }

    public int capacity() {
        return rate * 2;
    }

    public int rate() {
        return rate;
    }

    public Fluid fluid() {
        return fluid;
    }

    public FluidAmount contents() {
        return FluidAmount.of(fluid, amount);
    }

    @Override
    protected void collectShare(TransportBlockEntity segment) {
        if (!(segment instanceof FluidPipeBlockEntity pipe)) return;

        // takeShare clears the pipe's copy, so a collected share cannot be counted twice.
        FluidAmount share = pipe.takeShare();
        if (share.isEmpty()) return;

        // A share of a different fluid than the one already collected is dropped.
        if (amount == 0 || share.fluid().isSame(fluid)) {
            fluid = share.fluid();
            // Fluid above capacity is lost. With capacity 2000, amount 1500 and a share of 800,
            // the tank ends at 2000 and 300 is dropped.
            amount = Math.min(capacity(), amount + share.amount());
        }
    }

    @Override
    protected void distributeShares() {
        for (TransportBlockEntity member : members) {
            if (member instanceof FluidPipeBlockEntity pipe) pipe.setShare(shareOf(member));
        }
        // The tank is zeroed only after the loop, because shareOf reads amount.
        amount = 0;
    }

    /**
     * Splits evenly and gives the remainder to index 0, so the shares sum exactly to amount. For
     * example, 1000 over 3 pipes gives 334, 333 and 333.
     */
    FluidAmount shareOf(TransportBlockEntity member) {
        int index = indexOf(member);
        if (index < 0 || members.isEmpty() || amount <= 0) return FluidAmount.EMPTY;
        int each = amount / members.size();
        return FluidAmount.of(fluid, index == 0 ? amount - each * (members.size() - 1) : each);
    }

    @Override
    protected void tick(Level level) {
        // Pulling runs before the empty check, so an empty network can fill and push in the same
        // tick.
        pull(level);

        if (amount <= 0) {
            // The counter is pre-incremented, so the fluid type is cleared on the 21st consecutive
            // empty tick.
            if (++emptyTicks > 20) fluid = Fluids.EMPTY;
            return;
        }
        emptyTicks = 0;

        int budget = Math.min(amount, rate);
        List<FluidHandler> targets = new ArrayList<>();
        List<Long> wanted = new ArrayList<>();

        for (Endpoint endpoint : endpoints) {
            if (insertedThisTick(endpoint) || !level.isLoaded(endpoint.neighbour())) continue;

            // A face in pull mode never pushes.
            if (endpoint.segment() instanceof FluidPipeBlockEntity pipe && pipe.pulls(endpoint.direction())) {
                continue;
            }

            FluidHandler handler = Caps.fluids(level, endpoint.neighbour(), endpoint.neighbourFace());
            if (handler == null) continue;

            // The simulated fill offers the whole budget, so it measures each target's demand
            // rather than its final share.
            int demand = handler.fill(fluid, budget, true);
            if (demand > 0) {
                targets.add(handler);
                wanted.add((long) demand);
            }
        }
        if (targets.isEmpty()) return;

        long[] shares = Distribution.split(budget, wanted.stream().mapToLong(Long::longValue).toArray(), rotation);
        for (int i = 0; i < shares.length; i++) {
            if (shares[i] <= 0) continue;
            int filled = targets.get(i).fill(fluid, (int) shares[i], false);
            // A target may take less than its share, and the rest stays in the tank.
            amount -= filled;
            moved(filled);
            contentsChanged = true;
        }
    }

    /**
     * Each pull face requests at most rate and never more than the room left. With capacity 2000,
     * amount 1700 and rate 1000, the request is 300. Several pull faces together can bring in more
     * than rate per tick.
     */
    private void pull(Level level) {
        for (Endpoint endpoint : endpoints) {
            if (!(endpoint.segment() instanceof FluidPipeBlockEntity pipe)) continue;
            if (!pipe.pulls(endpoint.direction()) || !level.isLoaded(endpoint.neighbour())) continue;

            int room = capacity() - amount;
            if (room <= 0) return;

            FluidHandler source = Caps.fluids(level, endpoint.neighbour(), endpoint.neighbourFace());
            if (source == null) continue;

            // Once the tank holds something, later faces drain only that fluid.
            FluidAmount drained = amount > 0
                    ? source.drain(fluid, Math.min(room, rate), false)
                    : source.drain(Math.min(room, rate), false);
            if (!drained.isEmpty()) {
                fluid = drained.fluid();
                amount += drained.amount();
                contentsChanged = true;
            }
        }
    }

    // ── the handler given out, per connected face in push mode ───────────────

    FluidHandler faceHandler(TransportBlockEntity segment, @Nullable Direction side) {
        return new FluidHandler() {
            @Override public int tanks() { return 1; }
            @Override public FluidAmount fluid(int tank) { return FluidNetwork.this.contents(); }
            @Override public int capacity(int tank) { return FluidNetwork.this.capacity(); }

            @Override
            public boolean isValid(int tank, Fluid candidate) {
                // Any fluid while empty, otherwise only the one already held.
                return amount == 0 || candidate.isSame(fluid);
            }

            @Override
            public int fill(Fluid incoming, int requested, boolean simulate) {
                if (requested <= 0 || incoming == Fluids.EMPTY) return 0;
                if (amount > 0 && !incoming.isSame(fluid)) return 0;
                int accepted = Math.min(requested, FluidNetwork.this.capacity() - amount);
                if (!simulate && accepted > 0) {
                    fluid = incoming;
                    amount += accepted;
                    contentsChanged = true;
                    // A null side marks no neighbour.
                    if (side != null) markInserted(segment.getBlockPos().relative(side));
                }
                return Math.max(0, accepted);
            }

            @Override
            public FluidAmount drain(int requested, boolean simulate) {
                // The only way fluid leaves the network is by pushing into neighbours.
                return FluidAmount.EMPTY;
            }

            @Override
            public FluidAmount drain(Fluid wanted, int requested, boolean simulate) {
                return FluidAmount.EMPTY;
            }
        };
    }
}
