package dev.criticality.reactor;

import dev.criticality.client.ClientPacketHandlers;
import dev.criticality.network.ClientboundPacket;

import net.minecraft.network.FriendlyByteBuf;

/** Server → client: a reactor blew up at (x, y, z); {@code tier} is the meltdown tier's ordinal. */
public record DetonationPacket(double x, double y, double z, int tier) implements ClientboundPacket {

    /**
     * Any change to the field order or types must be made in write too, or every field after it is
     * misread.
     */
    public DetonationPacket(FriendlyByteBuf buf) {
        // Read in the order write emits: the centre, then the tier.
        this(buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readVarInt());
    }

    @Override
    public void write(FriendlyByteBuf buf) {
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        // A VarInt keeps a small ordinal to one byte.
        buf.writeVarInt(tier);
    }

    @Override
    public void handleOnClient() {
        // Handed over so this record never touches client-only classes itself.
        ClientPacketHandlers.detonation(this);
    }
}
