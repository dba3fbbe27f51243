/*
 * Menu for the reactor controller: the client constructor resolves the controller from the opening
 * buffer through clientMachine, while the server constructor is handed it directly.
 */
package dev.criticality.reactor;

import dev.criticality.content.machine.MachineMenu;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;

public class ReactorMenu extends MachineMenu<ReactorControllerBlockEntity> {

    public ReactorMenu(int containerId, Inventory inventory, FriendlyByteBuf data) {
        this(containerId, inventory, clientMachine(inventory, data, ReactorControllerBlockEntity.class));
    }

    public ReactorMenu(int containerId, Inventory inventory, ReactorControllerBlockEntity reactor) {
        super(ModReactors.MENU.get(), containerId, reactor);
    }
}
