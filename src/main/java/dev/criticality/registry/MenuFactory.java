package dev.criticality.registry;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

/**
 * Creates a menu from its container id, the player's inventory and the extra data sent with it.
 */
@FunctionalInterface
public interface MenuFactory<M extends AbstractContainerMenu> {
  /**
   * Called with the extra data sent along when the menu is opened.
   */
  M create(int containerId, Inventory playerInventory, FriendlyByteBuf extraData);
}
