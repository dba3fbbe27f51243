// Stand-in for Minecraft's AbstractContainerMenu (the host is not available here): the slots of an open
// menu, the carried stack and shift-click moves between slot ranges.
package net.minecraft.world.inventory;

import javax.annotation.Nullable;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final NonNullList<Slot> slots = NonNullList.create();
    public final int containerId;
    @Nullable
    private final MenuType<?> menuType;
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slots.add(slot);
        return slot;
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        carried = stack;
    }

    /**
     * A left click on slot {@code slotId}: shift-click moves its stack across ({@link #quickMoveStack});
     * a plain click picks the stack up, puts the carried one down (onto a matching stack as far as it
     * fits) or swaps the two.
     */
    public void clicked(int slotId, int button, ClickType type, Player player) {
        // A negative id is ignored here, while Minecraft drops the carried stack on a click
        // outside; the button is ignored too, so a right click acts as a left one.
        if (slotId < 0 || slotId >= slots.size()) return;
        Slot slot = slots.get(slotId);
        if (type == ClickType.QUICK_MOVE) {
            if (slot.mayPickup(player)) quickMoveStack(player, slotId);
            return;
        }
        ItemStack here = slot.getItem();
        if (carried.isEmpty()) {
            if (!here.isEmpty() && slot.mayPickup(player)) carried = slot.remove(here.getCount());
        } else if (!slot.mayPlace(carried)) {
            return;
        } else if (here.isEmpty() || ItemStack.isSameItemSameComponents(here, carried)) {
            int take = Math.min(carried.getCount(), slot.getMaxStackSize(carried) - here.getCount());
            if (take > 0) slot.set(carried.split(take).copyWithCount(here.getCount() + take));
        } else if (slot.mayPickup(player) && carried.getCount() <= slot.getMaxStackSize(carried)) {
            ItemStack taken = slot.remove(here.getCount());
            slot.set(carried);
            carried = taken;
        }
    }

    /** The menu is closed: the carried stack goes back to the player. */
    public void removed(Player player) {
        if (!carried.isEmpty()) {
            player.getInventory().placeItemBackInInventory(carried);
            carried = ItemStack.EMPTY;
        }
    }

    /**
     * Moves the stack into slots [start, end) (from the end when reverse): first onto matching stacks,
     * then into empty slots. True when anything moved.
     */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.isStackable()) {
            for (int n = 0; n < end - start && !stack.isEmpty(); n++) {
                Slot slot = slots.get(reverse ? end - 1 - n : start + n);
                ItemStack here = slot.getItem();
                if (here.isEmpty() || !ItemStack.isSameItemSameComponents(stack, here)) continue;
                int max = slot.getMaxStackSize(here);
                int take = Math.min(stack.getCount(), max - here.getCount());
                if (take > 0) {
                    stack.shrink(take);
                    here.grow(take);
                    slot.set(here);
                    moved = true;
                }
            }
        }
        // Fills every empty slot in turn, unlike Minecraft, which places into the first empty slot
        // and stops.
        for (int n = 0; n < end - start && !stack.isEmpty(); n++) {
            Slot slot = slots.get(reverse ? end - 1 - n : start + n);
            if (!slot.getItem().isEmpty() || !slot.mayPlace(stack)) continue;
            int take = Math.min(stack.getCount(), slot.getMaxStackSize(stack));
            if (take <= 0) continue;
            slot.set(stack.split(take));
            moved = true;
        }
        return moved;
    }
}
