/*
 * Registers the mod's six network packets with the platform Network layer, each under a string
 * name with its class and a constructor reference as its factory. Clientbound packets go from
 * server to client and serverbound ones the other way. Nothing is registered until bootstrap runs.
 */
package dev.criticality.registry;

import dev.criticality.inspect.InspectRequestPacket;
import dev.criticality.inspect.InspectionPacket;
import dev.criticality.network.MachineCommandPacket;
import dev.criticality.network.MenuDataPacket;
import dev.criticality.platform.Network;
import dev.criticality.reactor.DetonationPacket;
import dev.criticality.reactor.ReactorCommandPacket;

/**
 * Network packet registrations, in one place.
 */
public final class ModPackets {

  private ModPackets() {
  }

  public static void bootstrap() {
    Network.registerClientbound("menu_data", MenuDataPacket.class, MenuDataPacket::new);
    Network.registerClientbound("detonation", DetonationPacket.class, DetonationPacket::new);
    Network.registerServerbound("reactor_command", ReactorCommandPacket.class, ReactorCommandPacket::new);
    Network.registerServerbound("inspect", InspectRequestPacket.class, InspectRequestPacket::new);
    Network.registerClientbound("inspection", InspectionPacket.class, InspectionPacket::new);
    Network.registerServerbound("machine_command", MachineCommandPacket.class, MachineCommandPacket::new);
  }
}
