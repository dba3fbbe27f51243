package dev.criticality.content.transport;

import dev.criticality.inspect.Inspectable;
import dev.criticality.inspect.Inspection;
import dev.criticality.inspect.Inspector;
import dev.criticality.platform.DataContext;
import dev.criticality.transfer.EnergyHandler;
import dev.criticality.util.Format;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * One length of cable. The transfer logic lives in {@link EnergyNetwork}; this keeps the segment's
 * saved share of the network's energy and hands out the network's handler on connected faces.
 */
public class CableBlockEntity extends TransportBlockEntity implements Inspectable {
    /** This segment's portion of the network's stored energy, used for saving and rebuilding. */
    private long share;

    public CableBlockEntity(BlockPos pos, BlockState state) {
        super(ModTransport.COPPER_CABLE_TYPE.get(), pos, state);
    }

    /**
     * The cast holds only while this entity sits on a CableBlock, which the registered type
     * ensures.
     */
    private CableBlock block() {
        return (CableBlock) getBlockState().getBlock();
    }

    @Override
    protected TransportNetwork createNetwork() {
        // The rating comes from whichever cable block built the network, so every member shares
        // one rate.
        return new EnergyNetwork(block().rate());
    }

    @Override
    protected boolean sameKind(BlockEntity other) {
        // Cables of different blocks stay in separate networks, matching the rule in connectsTo.
        return other instanceof CableBlockEntity cable
                && cable.getBlockState().getBlock() == getBlockState().getBlock();
    }

    // ── the probe ────────────────────────────────────────────────────────────

    @Override
    public void inspect(Inspection out, BlockPos looked) {
        EnergyNetwork network = (EnergyNetwork) network();
        double flow = network.flowPerTick();

        out.text("flow", Format.energyRate(flow),
                flow > 0 ? Inspection.Tone.GOOD : Inspection.Tone.DIM);
        out.text("buffer", Inspector.of(network.stored(), network.capacity(), "FE"));
        out.text("rating", Format.energyRate(network.rate()));
        out.text("cables", String.valueOf(network.size()));
        out.text("outlets", String.valueOf(network.connections()));

        // Flow at or near the rating means the cable is saturated.
        if (flow >= network.rate() * 0.98) {
            out.note("cable.saturated", Inspection.Tone.WARNING);
        }
    }

    /**
     * Returns and clears the share, so the same energy is never collected twice when networks
     * rebuild.
     */
    long takeShare() {
        long taken = share;
        share = 0L;
        return taken;
    }

    void setShare(long share) {
        this.share = share;
    }

    // ── the outlet: the network's handler on connected faces ─────────────────

    @Override
    public @Nullable EnergyHandler energyHandler(@Nullable Direction side) {
        // Handlers exist only on the server; the client holds no network state.
        if (level == null || level.isClientSide()) return null;
        // A null side means an unsided query and gets the full handler; a side that is not
        // connected gets nothing.
        if (side != null && !isConnected(side)) return null;
        return ((EnergyNetwork) network()).faceHandler(this, side);
    }

    // ── persistence ──────────────────────────────────────────────────────────

    @Override
    protected void readData(CompoundTag tag, DataContext context) {
        share = tag.getLong("Share");
    }

    @Override
    protected void writeData(CompoundTag tag, DataContext context) {
        // When a live network exists, the save is taken from its current split, not the possibly
        // stale field.
        tag.putLong("Share", validNetwork() instanceof EnergyNetwork energy ? energy.shareOf(this) : share);
    }

    // ── nothing is synced to the client ──────────────────────────────────────

    @Override
    protected void writeSync(CompoundTag tag, DataContext context) {}

    @Override
    protected void readSync(CompoundTag tag, DataContext context) {}
}
