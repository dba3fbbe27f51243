/*
 * Shows one slot of an ItemSlots handler as a vanilla menu Slot, so every read, write, placement
 * check, stack limit and removal goes to the handler instead of a vanilla container.
 */
package dev.criticality.content.machine;

import dev.criticality.transfer.ItemSlots;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** A vanilla {@link Slot} view over a criticality {@link ItemSlots} index. */
public class HandlerSlot extends Slot {
    /**
     * An empty container shared by every HandlerSlot; it only fills the constructor argument Slot
     * requires and never holds items.
     */
    private static final Container NO_CONTAINER = new SimpleContainer(0);

    private final ItemSlots handler;
    private final int index;

    public HandlerSlot(ItemSlots handler, int index, int x, int y) {
        super(NO_CONTAINER, index, x, y);
        this.handler = handler;
        this.index = index;
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        // Empty stacks are refused before the handler is asked whether the stack is valid for this
        // index.
        return !stack.isEmpty() && handler.isValid(index, stack);
    }

    @Override
    public ItemStack getItem() {
        return handler.stack(index);
    }

    @Override
    public void set(ItemStack stack) {
        handler.set(index, stack);
    }

    @Override
    public void setChanged() {
        handler.markChanged();
    }

    @Override
    public int getMaxStackSize() {
        return handler.slotLimit(index);
    }

    @Override
    public int getMaxStackSize(ItemStack stack) {
        // The smaller of the slot's own limit and the item's stack size wins, so a limit of 64
        // still caps ender pearls at 16.
        return Math.min(handler.slotLimit(index), stack.getMaxStackSize());
    }

    @Override
    public boolean mayPickup(Player player) {
        // Pickup is allowed only if a one-item extraction with the flag set to true returns
        // something; remove below makes the same call with the flag false.
        return !handler.extract(index, 1, true).isEmpty();
    }

    @Override
    public ItemStack remove(int amount) {
        return handler.extract(index, amount, false);
    }
}
