/*
 * Menu for the turbine controller. The client constructor gets its controller from clientMachine
 * using the player inventory and the extra data buffer, while the server passes the controller
 * directly; both end in MachineMenu with the registered menu type.
 */
package dev.criticality.content.turbine;

import dev.criticality.content.machine.MachineMenu;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;

/**
 * The turbine controller's menu.
 */
public class TurbineMenu extends MachineMenu<TurbineControllerBlockEntity> {
    /** The client constructor the menu type calls. */
    public TurbineMenu(int containerId, Inventory inventory, FriendlyByteBuf data) {
        this(containerId, inventory, clientMachine(inventory, data, TurbineControllerBlockEntity.class));
    }

    public TurbineMenu(int containerId, Inventory inventory, TurbineControllerBlockEntity controller) {
        super(ModTurbine.MENU.get(), containerId, controller);
    }
}
