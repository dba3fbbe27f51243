package dev.criticality.transfer;

import net.minecraft.world.item.ItemStack;

/**
 * A side's view of an inventory.
 */
public interface ItemHandler {

	int slots();

	ItemStack stack(int slot);

	/**
	 * @return The part that could not be inserted.
	 */
	ItemStack insert(int slot, ItemStack stack, boolean simulate);

	/**
	 * @return The extracted part.
	 */
	ItemStack extract(int slot, int amount, boolean simulate);

	int slotLimit(int slot);

	boolean isValid(int slot, ItemStack stack);
}
