/*
 * Defines the boiler's menu, with the fuel slot followed by the player inventory. One constructor
 * serves the client, resolving the boiler from network data; the other serves the server, given
 * the boiler directly.
 */
package dev.criticality.content.machine.boiler;

import dev.criticality.content.machine.HandlerSlot;
import dev.criticality.content.machine.MachineMenu;
import dev.criticality.content.machine.ModMachines;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;

public class CombustionBoilerMenu extends MachineMenu<CombustionBoilerBlockEntity> {
    /**
     * Client side: clientMachine reads the machine from the opening buffer, expected as a
     * CombustionBoilerBlockEntity, then defers to the other constructor.
     */
    public CombustionBoilerMenu(int containerId, Inventory inventory, FriendlyByteBuf data) {
        this(containerId, inventory, clientMachine(inventory, data, CombustionBoilerBlockEntity.class));
    }

    public CombustionBoilerMenu(int containerId, Inventory inventory, CombustionBoilerBlockEntity boiler) {
        super(ModMachines.COMBUSTION_BOILER_MENU.get(), containerId, boiler);
        // Slot index 0 of the fuel handler is placed at 80, 51.
        addMachineSlot(new HandlerSlot(boiler.fuel(), 0, 80, 51));
        addPlayerInventory(inventory, 8, 84);
    }
}
