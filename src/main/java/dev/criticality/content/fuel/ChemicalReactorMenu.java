/*
 * Builds the reactor's container menu: the buffer constructor resolves the block entity on the
 * client through clientMachine, and both constructors then add the input slot and the two stacked
 * output slots at the positions given by the constants, followed by the player inventory at 8, 94.
 */
package dev.criticality.content.fuel;

import dev.criticality.content.machine.HandlerSlot;
import dev.criticality.content.machine.MachineMenu;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;

public class ChemicalReactorMenu extends MachineMenu<ChemicalReactorBlockEntity> {
    public static final int INPUT_X = 54;
    public static final int INPUT_Y = 36;
    public static final int OUTPUT_X = 110;
    public static final int OUTPUT_A_Y = 24;
    public static final int OUTPUT_B_Y = 48;

    public ChemicalReactorMenu(int containerId, Inventory inventory, FriendlyByteBuf data) {
        this(containerId, inventory, clientMachine(inventory, data, ChemicalReactorBlockEntity.class));
    }

    public ChemicalReactorMenu(int containerId, Inventory inventory, ChemicalReactorBlockEntity reactor) {
        super(ModFuelCycle.CHEMICAL_REACTOR_MENU.get(), containerId, reactor);
        // The slots wrap reactor.slots() directly, not the Automation handler whose extract
        // refuses the input slot.
        addMachineSlot(new HandlerSlot(reactor.slots(), ChemicalReactorBlockEntity.SLOT_INPUT, INPUT_X, INPUT_Y));
        addMachineSlot(new HandlerSlot(reactor.slots(), ChemicalReactorBlockEntity.SLOT_OUTPUT_A, OUTPUT_X, OUTPUT_A_Y));
        addMachineSlot(new HandlerSlot(reactor.slots(), ChemicalReactorBlockEntity.SLOT_OUTPUT_B, OUTPUT_X, OUTPUT_B_Y));
        addPlayerInventory(inventory, 8, 94);
    }
}
