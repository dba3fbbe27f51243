/*
 * Marks a packet that the client receives and handles itself.
 */
package dev.criticality.network;

public interface ClientboundPacket extends Packet
{
    void handleOnClient();
}
