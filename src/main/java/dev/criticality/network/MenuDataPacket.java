package dev.criticality.network;

import dev.criticality.client.ClientPacketHandlers;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;

/**
 * Synchronises a block entity's menu payload to its open GUIs. Handed to the
 * client through {@link ClientPacketHandlers}, which only touches client classes
 * once this packet is already on the client.
 */
public record MenuDataPacket(BlockPos pos, byte[] data) implements ClientboundPacket
{
    /**
     * Reads the position, then the length-prefixed byte array, matching the order in write.
     */
    public MenuDataPacket(FriendlyByteBuf buf)
    {
        this(buf.readBlockPos(), buf.readByteArray());
    }

    @Override
    public void write(FriendlyByteBuf buf)
    {
        buf.writeBlockPos(pos);
        buf.writeByteArray(data);
    }

    @Override
    public void handleOnClient()
    {
        // Delegates so that this record itself never references client-only classes.
        ClientPacketHandlers.menuData(this);
    }
}
