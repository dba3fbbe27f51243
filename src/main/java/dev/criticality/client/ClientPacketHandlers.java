/*
 * Receives the three client-bound payloads and hands each to its client-side consumer: menu data
 * goes to the machine block entity at the packet's position, detonations go to the effect list,
 * and inspections go to the goggles overlay.
 */
package dev.criticality.client;

import dev.criticality.client.render.Detonations;
import dev.criticality.client.render.GogglesOverlay;
import dev.criticality.content.machine.MachineBlockEntity;
import dev.criticality.inspect.InspectionPacket;
import dev.criticality.network.MenuDataPacket;
import dev.criticality.reactor.DetonationPacket;

import io.netty.buffer.Unpooled;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;

// CLIENT-ONLY: client payload receivers.
public final class ClientPacketHandlers {

    private ClientPacketHandlers() {}

    public static void menuData(MenuDataPacket pkt) {
        // Apply the synced data to the block entity's client-side mirror.
        Minecraft mc = Minecraft.getInstance();
        // With no loaded level, or when the position holds no MachineBlockEntity, the payload is
        // dropped silently.
        if (mc.level != null
                && mc.level.getBlockEntity(pkt.pos()) instanceof MachineBlockEntity m) {
            // The byte array is wrapped rather than copied, and the block entity reads its fields
            // back in the order they were written.
            m.readMenuData(new FriendlyByteBuf(Unpooled.wrappedBuffer(pkt.data())));
        }
    }

    public static void detonation(DetonationPacket pkt) {
        Detonations.add(pkt.x(), pkt.y(), pkt.z(), pkt.tier());
    }

    public static void inspection(InspectionPacket pkt) {
        GogglesOverlay.receive(pkt.pos(), pkt.inspection());
    }
}
