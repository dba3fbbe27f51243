/*
 * Builds the calciner's container: three machine slots bound to the entity's slots at fixed
 * positions, then the player inventory at 8, 84. The buffer constructor finds the client-side
 * entity through clientMachine and then takes the same path as the server constructor.
 */
package dev.criticality.content.machine.calciner;

import dev.criticality.content.machine.HandlerSlot;
import dev.criticality.content.machine.MachineMenu;
import dev.criticality.content.machine.ModMachines;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;

public class CalcinerMenu extends MachineMenu<CalcinerBlockEntity> {

    public static final int CHARGE_X = 44, CHARGE_Y = 20;
    public static final int FUEL_X = 44, FUEL_Y = 56;
    public static final int RESIDUE_X = 104, RESIDUE_Y = 38;

    public CalcinerMenu(int containerId, Inventory inventory, FriendlyByteBuf data) {
        this(containerId, inventory, clientMachine(inventory, data, CalcinerBlockEntity.class));
    }

    public CalcinerMenu(int containerId, Inventory inventory, CalcinerBlockEntity kiln) {
        super(ModMachines.CALCINER_MENU.get(), containerId, kiln);
        // Added in the entity's slot index order: charge, fuel, residue.
        addMachineSlot(new HandlerSlot(kiln.slots(), CalcinerBlockEntity.SLOT_CHARGE, CHARGE_X, CHARGE_Y));
        addMachineSlot(new HandlerSlot(kiln.slots(), CalcinerBlockEntity.SLOT_FUEL, FUEL_X, FUEL_Y));
        addMachineSlot(new HandlerSlot(kiln.slots(), CalcinerBlockEntity.SLOT_RESIDUE, RESIDUE_X, RESIDUE_Y));
        addPlayerInventory(inventory, 8, 84);
    }
}
