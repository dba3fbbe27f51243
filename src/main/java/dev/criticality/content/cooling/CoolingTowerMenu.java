/*
 * Provides the menu that the cooling tower controller opens. The buffer constructor resolves the
 * machine on the client through clientMachine. Both constructors reach the one that passes the
 * registered menu type and the block entity.
 */
package dev.criticality.content.cooling;

import dev.criticality.content.machine.MachineMenu;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;

/**
 * The menu the cooling tower controller opens.
 */
public class CoolingTowerMenu extends MachineMenu<CoolingTowerBlockEntity> {

    public CoolingTowerMenu(int containerId, Inventory inventory, FriendlyByteBuf data) {
        this(containerId, inventory, clientMachine(inventory, data, CoolingTowerBlockEntity.class));
    }

    public CoolingTowerMenu(int containerId, Inventory inventory, CoolingTowerBlockEntity machine) {
        super(ModCooling.MENU.get(), containerId, machine);
    }
}
