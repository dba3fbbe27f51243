/*
 * Keeps one pipe segment's per-face push or pull setting and its saved share of the network's
 * fluid, and bridges the segment to its FluidNetwork. The network reads pulls() to choose which
 * faces drain neighbours and which receive pushes. Toggling a face calls invalidateNetwork so the
 * network is built again with the new modes. Neighbours receive the network's fill-only handler
 * only on connected push faces. Saved data holds the pull faces as a bitmask plus the share, taken
 * from the live network when one is valid. Nothing is sent to the client.
 */
package dev.criticality.content.transport;

import dev.criticality.inspect.Inspectable;
import dev.criticality.inspect.Inspection;
import dev.criticality.inspect.Inspector;
import dev.criticality.platform.DataContext;
import dev.criticality.platform.Ids;
import dev.criticality.transfer.FluidAmount;
import dev.criticality.transfer.FluidHandler;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

/**
 * One length of pipe. Each face can be toggled between pushing into its neighbour and pulling
 * from it.
 */
public class FluidPipeBlockEntity extends TransportBlockEntity implements Inspectable {
    /** Faces in pull mode. */
    private final Set<Direction> pulling = EnumSet.noneOf(Direction.class);

    /** This segment's portion of the network's fluid, used for saving and rebuilding. */
    private FluidAmount share = FluidAmount.EMPTY;

    public FluidPipeBlockEntity(BlockPos pos, BlockState state) {
        super(ModTransport.STEEL_PIPE_TYPE.get(), pos, state);
    }

    private FluidPipeBlock block() {
        return (FluidPipeBlock) getBlockState().getBlock();
    }

    @Override
    protected TransportNetwork createNetwork() {
        return new FluidNetwork(block().rate());
    }

    @Override
    protected boolean sameKind(BlockEntity other) {
        // A pipe joins only pipes of the identical block, which keeps every member on the same
        // rate.
        return other instanceof FluidPipeBlockEntity pipe
                && pipe.getBlockState().getBlock() == getBlockState().getBlock();
    }

    public boolean pulls(Direction direction) {
        return pulling.contains(direction);
    }

    @Override
    public void toggleMode(Direction face, Player player) {
        // remove returns false when the face was not pulling, so this flips the mode in one step.
        if (!pulling.remove(face)) pulling.add(face);
        // setChanged marks the entity for saving so the new mode persists.
        setChanged();
        invalidateNetwork();

        String key = pulling.contains(face) ? "block.criticality.steel_pipe.pull" : "block.criticality.steel_pipe.push";
        // Passing true shows the message on the action bar rather than in chat.
        player.displayClientMessage(Component.translatable(key,
                Component.translatable("direction.criticality." + face.getName().toLowerCase(Locale.ROOT))),
                true);
    }

    // ── the probe ────────────────────────────────────────────────────────────

    @Override
    public void inspect(Inspection out, BlockPos looked) {
        FluidNetwork network = (FluidNetwork) network();
        FluidAmount contents = network.contents();
        double flow = network.flowPerTick();

        // Grouped with no decimals. For example, 1234.6 becomes "1,235 mB/t".
        String rate = String.format(Locale.ROOT, "%,.0f mB/t", flow);
        Inspection.Tone tone = flow > 0 ? Inspection.Tone.GOOD : Inspection.Tone.DIM;
        // A fluid kept from recent emptying still labels the row by name.
        if (network.fluid() == Fluids.EMPTY) {
            out.text("flow", rate, tone);
        } else {
            out.text(Inspection.fluid(network.fluid()), rate, tone);
        }

        out.text("held", Inspector.of(contents.amount(), network.capacity(), "mB"));
        out.text("rating", String.format(Locale.ROOT, "%,d mB/t", network.rate()));
        out.text("pipes", String.valueOf(network.size()));
        out.text("outlets", String.valueOf(network.connections()));

        if (pulling.isEmpty()) {
            out.note("pipe.pushing", Inspection.Tone.DIM);
        } else {
            StringBuilder faces = new StringBuilder();
            // Names are comma-joined in EnumSet order, which is Direction's declaration order.
            for (Direction face : pulling) faces.append(faces.isEmpty() ? "" : ", ").append(face.getName());
            out.word("pulling", "value", Inspection.Tone.WARNING, faces.toString());
        }

        // A full network with no flow is blocked.
        if (!contents.isEmpty() && flow <= 0 && contents.amount() >= network.capacity()) {
            out.note("pipe.blocked", Inspection.Tone.WARNING);
        }
    }

    FluidAmount takeShare() {
        FluidAmount taken = share;
        // The share is cleared on take, so a network that collects this pipe counts its fluid
        // once.
        share = FluidAmount.EMPTY;
        return taken;
    }

    void setShare(FluidAmount share) {
        this.share = share;
    }

    // ── the outlet: none on pull faces, the network's on other connected faces ─

    @Override
    public @Nullable FluidHandler fluidHandler(@Nullable Direction side) {
        if (level == null || level.isClientSide()) return null;
        // A pull face exposes no handler, so a neighbour cannot fill through the face that drains
        // it. A null side still gets the handler.
        if (side != null && (!isConnected(side) || pulls(side))) return null;
        return ((FluidNetwork) network()).faceHandler(this, side);
    }

    // ── persistence ──────────────────────────────────────────────────────────

    @Override
    protected void readData(CompoundTag tag, DataContext context) {
        // Clearing first makes the loaded modes replace any existing ones rather than merge with
        // them.
        pulling.clear();
        int mask = tag.getInt("Pull");
        for (Direction direction : Direction.values()) {
            // Each Direction owns the bit at its ordinal. For example, UP (1) and NORTH (2) give a
            // mask of 6.
            if ((mask & (1 << direction.ordinal())) != 0) pulling.add(direction);
        }
        ResourceLocation id = Ids.tryParse(tag.getString("Fluid"));
        // An id that does not parse becomes the empty fluid instead of going to a registry lookup.
        Fluid fluid = id == null ? Fluids.EMPTY : BuiltInRegistries.FLUID.get(id);
        share = FluidAmount.of(fluid, tag.getInt("Amount"));
    }

    @Override
    protected void writeData(CompoundTag tag, DataContext context) {
        int mask = 0;
        for (Direction direction : pulling) mask |= 1 << direction.ordinal();
        tag.putInt("Pull", mask);

        // The live network's current split is preferred, and the stored share is used when no
        // valid FluidNetwork exists.
        FluidAmount saved = validNetwork() instanceof FluidNetwork fluids ? fluids.shareOf(this) : share;
        // For an empty share, no Fluid or Amount keys are written.
        if (!saved.isEmpty()) {
            tag.putString("Fluid", BuiltInRegistries.FLUID.getKey(saved.fluid()).toString());
            tag.putInt("Amount", saved.amount());
        }
    }

    // Nothing is synced to the client.
    @Override
    protected void writeSync(CompoundTag tag, DataContext context) {}

    @Override
    protected void readSync(CompoundTag tag, DataContext context) {}
}
