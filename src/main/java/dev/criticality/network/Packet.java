package dev.criticality.network;

import net.minecraft.network.FriendlyByteBuf;

/**
 * A Criticality network packet. Each packet serializes itself to a
 * {@link FriendlyByteBuf}.
 *
 * Adding a packet: create a record implementing {@link ClientboundPacket} or
 * {@link ServerboundPacket} with a {@code (FriendlyByteBuf)} constructor and a
 * {@code write} method.
 */
public interface Packet
{
    /**
     * Must write fields in exactly the order the packet's buffer constructor reads them.
     */
    void write(FriendlyByteBuf buf);
}
