package dev.criticality.content.power;

import dev.criticality.content.machine.HandlerSlot;
import dev.criticality.content.machine.MachineMenu;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;

/**
 * One menu for all the power machines. The fuel slot is only added for machines that have one.
 */
public class PowerMenu extends MachineMenu<PowerMachineBlockEntity> {
	/** Where the fuel slot sits */
	public static final int FUEL_X = 12;
	/** Level with it */
	public static final int FUEL_Y = 54;

	public PowerMenu(int id, Inventory playerInv, FriendlyByteBuf data) {
		// Client side: the machine is found from the data the server sent with the menu.
		this(id, playerInv, clientMachine(playerInv, data, PowerMachineBlockEntity.class));
	}

	public PowerMenu(int id, Inventory playerInv, PowerMachineBlockEntity machine) {
		super(ModPower.MENU.get(), id, machine);

		// Only slot 0 of the fuel slots gets a menu slot, whatever their count.
		var fuel = machine.fuelSlots();
		if (fuel != null)
			addMachineSlot(new HandlerSlot(fuel, 0, FUEL_X, FUEL_Y));

		// Player inventory at the usual container position, below the fuel slot at y 54.
		addPlayerInventory(playerInv, 8, 84);
	}
}
