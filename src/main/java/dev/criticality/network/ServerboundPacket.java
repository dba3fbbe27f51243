/*
 * Marks a packet that the server handles for its sending player.
 */
package dev.criticality.network;

import net.minecraft.server.level.ServerPlayer;

public interface ServerboundPacket extends Packet
{
    void handleOnServer(ServerPlayer sender);
}
