// Stand-in for Minecraft's Packet (the host is not available here): a game packet type (only
// block-entity update packets are made, in process).
package net.minecraft.network.protocol;

public interface Packet<T> {
}
