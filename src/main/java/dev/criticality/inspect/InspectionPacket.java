/*
 * Carries one goggled block's position and its inspection readout from server to client, then
 * passes the decoded packet to the client-side handler.
 */
package dev.criticality.inspect;

import dev.criticality.client.ClientPacketHandlers;
import dev.criticality.network.ClientboundPacket;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;

/** Server → client: the readout for a block the player just goggled. */
public record InspectionPacket(BlockPos pos, Inspection inspection) implements ClientboundPacket {

    public InspectionPacket(FriendlyByteBuf buf) {
        // Reads the position and then the readout, the same order that write emits them, so the
        // two must change together.
        this(buf.readBlockPos(), Inspection.read(buf));
    }

    @Override
    public void write(FriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        inspection.write(buf);
    }

    @Override
    public void handleOnClient() {
        ClientPacketHandlers.inspection(this);
    }
}
