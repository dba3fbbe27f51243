package dev.criticality.network;

import dev.criticality.content.machine.MachineMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/**
 * Sent by the client when a control in an open machine GUI is used.
 * The command is forwarded to the machine block entity. The packet is validated
 * against the player's currently open menu so a player cannot operate machines
 * out of range. Values are machine-specific.
 */
public record MachineCommandPacket(BlockPos pos, int command, int value) implements ServerboundPacket
{
    public MachineCommandPacket(FriendlyByteBuf buf)
    {
        // Fields are read in the same order write emits them: position, command, value.
        this(buf.readBlockPos(), buf.readVarInt(), buf.readVarInt());
    }

    @Override
    public void write(FriendlyByteBuf buf)
    {
        buf.writeBlockPos(pos);
        buf.writeVarInt(command);
        buf.writeVarInt(value);
    }

    @Override
    public void handleOnServer(ServerPlayer sender)
    {
        // The command is dropped unless the sender's open menu is a machine menu for this exact
        // position and is still valid for them.
        if (sender.containerMenu instanceof MachineMenu<?> menu
                && menu.machine().getBlockPos().equals(pos)
                && menu.stillValid(sender))
        {
            menu.machine().command(sender, command, value);
        }
    }
}
