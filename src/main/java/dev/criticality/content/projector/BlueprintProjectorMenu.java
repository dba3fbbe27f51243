/*
 * Provides the projector's machine menu, with one constructor that obtains the block entity from
 * the opening buffer through clientMachine and one that takes it directly; both end in the
 * MachineMenu constructor with this module's menu type.
 */
package dev.criticality.content.projector;

import dev.criticality.content.machine.MachineMenu;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;

public class BlueprintProjectorMenu extends MachineMenu<BlueprintProjectorBlockEntity> {
    public BlueprintProjectorMenu(int containerId, Inventory inventory, FriendlyByteBuf data) {
        this(containerId, inventory, clientMachine(inventory, data, BlueprintProjectorBlockEntity.class));
    }

    public BlueprintProjectorMenu(int containerId, Inventory inventory, BlueprintProjectorBlockEntity projector) {
        super(ModProjector.MENU.get(), containerId, projector);
    }
}
