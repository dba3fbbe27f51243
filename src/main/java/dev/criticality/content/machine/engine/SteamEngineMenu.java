/*
 * Menu for the steam engine that adds only the player inventory at 8, 84. The client constructor
 * finds the engine from the opening buffer through clientMachine and passes it on to the
 * constructor the server calls with the live block entity.
 */
package dev.criticality.content.machine.engine;

import dev.criticality.content.machine.MachineMenu;
import dev.criticality.content.machine.ModMachines;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;

public class SteamEngineMenu extends MachineMenu<SteamEngineBlockEntity> {
    public SteamEngineMenu(int containerId, Inventory inventory, FriendlyByteBuf data) {
        this(containerId, inventory, clientMachine(inventory, data, SteamEngineBlockEntity.class));
    }

    public SteamEngineMenu(int containerId, Inventory inventory, SteamEngineBlockEntity engine) {
        super(ModMachines.STEAM_ENGINE_MENU.get(), containerId, engine);
        addPlayerInventory(inventory, 8, 84);
    }
}
