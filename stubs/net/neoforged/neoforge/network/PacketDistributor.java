// Stand-in for NeoForge's PacketDistributor (the host is not available here): sends payloads in
// process through NetworkRegistry (each recipient gets its own encoded and decoded copy). Every
// player of a level tracks every chunk of it here.
package net.neoforged.neoforge.network;

import javax.annotation.Nullable;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        // Ignores the player: each payload goes to the one in-process client, whereas NeoForge
        // sends over that player's connection.
        NetworkRegistry.deliverToClient(payload);
        for (CustomPacketPayload p : payloads) NetworkRegistry.deliverToClient(p);
    }

    public static void sendToPlayersTrackingChunk(ServerLevel level, ChunkPos chunk, CustomPacketPayload payload,
                                                  CustomPacketPayload... payloads) {
        for (ServerPlayer player : level.players()) sendToPlayer(player, payload, payloads);
    }

    public static void sendToPlayersNear(ServerLevel level, @Nullable ServerPlayer excluded, double x, double y, double z,
                                         double radius, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (ServerPlayer player : level.players()) {
            if (player != excluded && player.distanceToSqr(x, y, z) < radius * radius) sendToPlayer(player, payload, payloads);
        }
    }

    /** From the client to the server, sent as the client's player. */
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        ServerPlayer sender = serverPlayerOfClient();
        NetworkRegistry.deliverToServer(payload, sender);
        for (CustomPacketPayload p : payloads) NetworkRegistry.deliverToServer(p, sender);
    }

    @Nullable
    private static ServerPlayer serverPlayerOfClient() {
        net.minecraft.server.MinecraftServer server = net.neoforged.neoforge.server.ServerLifecycleHooks.getCurrentServer();
        if (server == null || server.getPlayerList().getPlayers().isEmpty()) return null;
        return server.getPlayerList().getPlayers().get(0);
    }
}
