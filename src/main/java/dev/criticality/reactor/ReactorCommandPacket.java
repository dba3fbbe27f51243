/*
 * Carries a control command (block position, command number, bank and value) from a client to the
 * server, which applies it to the controller at that position.
 */
package dev.criticality.reactor;

import dev.criticality.network.ServerboundPacket;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/**
 * A control command sent from a reactor controller's menu to the controller.
 */
public record ReactorCommandPacket(BlockPos pos, int command, int bank, double value)
        implements ServerboundPacket {

    public ReactorCommandPacket(FriendlyByteBuf buf) {
        this(buf.readBlockPos(), buf.readVarInt(), buf.readVarInt(), buf.readDouble());
    }

    @Override
    public void write(FriendlyByteBuf buf) {
        // Fields are written in the order the buffer constructor reads them; changing either side
        // alone misaligns the packet.
        buf.writeBlockPos(pos);
        buf.writeVarInt(command);
        buf.writeVarInt(bank);
        buf.writeDouble(value);
    }

    @Override
    public void handleOnServer(ServerPlayer sender) {
        // The command runs only if the sender's open menu is for the controller at pos, that menu
        // is still valid for them, and the value is finite.
        if (sender.containerMenu instanceof ReactorMenu menu
                && menu.machine().getBlockPos().equals(pos)
                && menu.stillValid(sender)
                && Double.isFinite(value)) {
            menu.machine().command(command, bank, value);
        }
    }
}
