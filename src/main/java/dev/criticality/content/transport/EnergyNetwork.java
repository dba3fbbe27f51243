package dev.criticality.content.transport;

import dev.criticality.core.transfer.Distribution;
import dev.criticality.platform.Caps;
import dev.criticality.transfer.EnergyHandler;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

/**
 * A connected run of cables, simulated as one energy buffer. Each tick up to {@link #rate() rate}
 * of the stored energy is split among the neighbouring handlers that accept it.
 */
public class EnergyNetwork extends TransportNetwork {
    /**
     * Per-tick transfer cap; also sets the capacity.
     */
    private final long rate;

    /** Energy held by the whole network. */
    private long stored;

    public EnergyNetwork(long rate) {
        this.rate = rate;
    }

    /** Twice the rating. */
    public long capacity() {
        return rate * 2L;
    }

    public long rate() {
        return rate;
    }

    public long stored() {
        return stored;
    }

    @Override
    protected void collectShare(TransportBlockEntity segment) {
        // Shares from a merge can add up to more than the capacity; the excess is dropped.
        if (segment instanceof CableBlockEntity cable) stored += cable.takeShare();
        stored = Math.min(stored, capacity());
    }

    @Override
    protected void distributeShares() {
        for (TransportBlockEntity member : members) {
            if (member instanceof CableBlockEntity cable) cable.setShare(shareOf(member));
        }
        // Once shared out, the energy lives in the segments until the next collect, so the buffer
        // is emptied to avoid counting it twice.
        stored = 0L;
    }

    /** Even split; the remainder goes to segment 0. */
    long shareOf(TransportBlockEntity member) {
        int index = indexOf(member);
        if (index < 0 || members.isEmpty()) return 0L;
        // Example: 10 stored over 3 members gives 3 each, and segment 0 takes 4 so the total stays
        // 10.
        long each = stored / members.size();
        return index == 0 ? stored - each * (members.size() - 1) : each;
    }

    @Override
    protected void tick(Level level) {
        if (stored <= 0 || endpoints.isEmpty()) return;

        List<EnergyHandler> targets = new ArrayList<>();
        List<Long> wanted = new ArrayList<>();
        // Never sends more than is stored or the rating in one tick.
        long budget = Math.min(stored, rate);

        for (Endpoint endpoint : endpoints) {
            // Skips neighbours that pushed into this network this tick, so energy does not bounce
            // straight back.
            if (insertedThisTick(endpoint) || !level.isLoaded(endpoint.neighbour())) continue;
            EnergyHandler handler = Caps.energy(level, endpoint.neighbour(), endpoint.neighbourFace());
            if (handler == null || !handler.canInsert()) continue;

            // The simulated insert measures demand; nothing moves until the split below.
            long demand = handler.insert(budget, true);
            if (demand > 0) {
                targets.add(handler);
                wanted.add(demand);
            }
        }
        if (targets.isEmpty()) return;

        long[] demands = wanted.stream().mapToLong(Long::longValue).toArray();
        long[] shares = Distribution.split(budget, demands, rotation);
        for (int i = 0; i < shares.length; i++) {
            if (shares[i] <= 0) continue;
            long inserted = targets.get(i).insert(shares[i], false);
            // Subtracts what was really accepted, which can be less than the share.
            stored -= inserted;
            moved(inserted);
            contentsChanged = true;
        }
    }

    // ── the handler given out, per connected face ────────────────────────────

    /**
     * Insert-only view of the network's buffer. Energy inserted through a face is not pushed back
     * to the block on that face in the same tick.
     */
    EnergyHandler faceHandler(TransportBlockEntity segment, Direction side) {
        return new EnergyHandler() {
            @Override public long stored() { return stored; }
            @Override public long capacity() { return EnergyNetwork.this.capacity(); }

            @Override
            public long insert(long amount, boolean simulate) {
                // Clamped at zero because the stored amount can exceed capacity.
                long accepted = Math.max(0L, Math.min(amount, capacity() - stored));
                if (!simulate && accepted > 0) {
                    stored += accepted;
                    contentsChanged = true;
                    // Marks the source neighbour so the next tick does not push energy back to it.
                    if (side != null) markInserted(segment.getBlockPos().relative(side));
                }
                return accepted;
            }

            @Override public long extract(long amount, boolean simulate) { return 0L; }
            @Override public boolean canExtract() { return false; }
        };
    }
}
