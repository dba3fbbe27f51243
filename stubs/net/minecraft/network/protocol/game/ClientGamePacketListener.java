// Stand-in for Minecraft's ClientGamePacketListener (the host is not available here): the client side
// of the game protocol (a type marker only).
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
}
