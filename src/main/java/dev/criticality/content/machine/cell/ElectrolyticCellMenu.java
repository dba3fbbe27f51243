/*
 * Menu for the electrolytic cell that adds only the player inventory at 8, 84. The client
 * constructor finds the cell from the opening buffer through clientMachine and passes it on to the
 * constructor the server calls with the live block entity.
 */
package dev.criticality.content.machine.cell;

import dev.criticality.content.machine.MachineMenu;
import dev.criticality.content.machine.ModMachines;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;

public class ElectrolyticCellMenu extends MachineMenu<ElectrolyticCellBlockEntity> {
    public ElectrolyticCellMenu(int containerId, Inventory inventory, FriendlyByteBuf data) {
        this(containerId, inventory, clientMachine(inventory, data, ElectrolyticCellBlockEntity.class));
    }

    public ElectrolyticCellMenu(int containerId, Inventory inventory, ElectrolyticCellBlockEntity cell) {
        super(ModMachines.ELECTROLYTIC_CELL_MENU.get(), containerId, cell);
        addPlayerInventory(inventory, 8, 84);
    }
}
