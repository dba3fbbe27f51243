package dev.criticality.inspect;

import dev.criticality.network.ServerboundPacket;
import dev.criticality.platform.Network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/** Client → server: "send me what the player is looking at". */
public record InspectRequestPacket(BlockPos pos) implements ServerboundPacket {

    /** Inspection reach, in blocks. */
    public static final double RANGE = 12;

    public InspectRequestPacket(FriendlyByteBuf buf) {
        this(buf.readBlockPos());
    }

    @Override
    public void write(FriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
    }

    @Override
    public void handleOnServer(ServerPlayer sender) {
        // Unloaded positions are skipped so a request cannot force chunk loading or read missing
        // data.
        if (!InspectionGogglesItem.canInspect(sender) || !sender.level().isLoaded(pos)) return;
        // Server check allows 13 blocks (squared distance).
        if (sender.getEyePosition().distanceToSqr(pos.getCenter()) > 169.0) return;
        Network.sendToPlayer(sender, new InspectionPacket(pos, Inspector.inspect(sender.serverLevel(), pos)));
    }
}
