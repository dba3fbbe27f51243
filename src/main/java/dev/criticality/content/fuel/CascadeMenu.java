package dev.criticality.content.fuel;

import dev.criticality.content.machine.MachineMenu;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;

/** Everything a cascade has to say — grade, tails assay, speed, throughput — belongs to the block. */
public class CascadeMenu extends MachineMenu<CascadeBlockEntity> {

    public CascadeMenu(int id, Inventory inventory, FriendlyByteBuf buf) {
        this(id, inventory, MachineMenu.clientMachine(inventory, buf, CascadeBlockEntity.class));
    }

    public CascadeMenu(int id, Inventory inventory, CascadeBlockEntity machine) {
        super(ModCascade.MENU.get(), id, machine);
    }
}
