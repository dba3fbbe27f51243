// Stand-in for Minecraft's Inventory (the host is not available here): 36 main slots (0-8 the hotbar),
// 4 armour slots (feet to head) and the off hand, numbered in that order.
package net.minecraft.world.entity.player;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    private static final int SELECTION_SIZE = 9;

    public final NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    private final List<NonNullList<ItemStack>> compartments = List.of(items, armor, offhand);
    public int selected;
    public final Player player;

    public Inventory(Player player) {
        this.player = player;
    }

    public static int getSelectionSize() {
        return SELECTION_SIZE;
    }

    public static boolean isHotbarSlot(int slot) {
        return slot >= 0 && slot < SELECTION_SIZE;
    }

    public ItemStack getSelected() {
        return isHotbarSlot(selected) ? items.get(selected) : ItemStack.EMPTY;
    }

    @Override
    public int getContainerSize() {
        return items.size() + armor.size() + offhand.size();
    }

    @Override
    public boolean isEmpty() {
        for (List<ItemStack> list : compartments) for (ItemStack s : list) if (!s.isEmpty()) return false;
        return true;
    }

    private List<ItemStack> compartment(int[] slot) {
        for (NonNullList<ItemStack> list : compartments) {
            if (slot[0] < list.size()) return list;
            slot[0] -= list.size();
        }
        return null;
    }

    @Override
    public ItemStack getItem(int slot) {
        int[] s = {slot};
        List<ItemStack> list = slot < 0 ? null : compartment(s);
        return list == null ? ItemStack.EMPTY : list.get(s[0]);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        int[] s = {slot};
        List<ItemStack> list = slot < 0 ? null : compartment(s);
        if (list != null) list.set(s[0], stack);
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        int[] s = {slot};
        List<ItemStack> list = slot < 0 ? null : compartment(s);
        return list == null ? ItemStack.EMPTY : ContainerHelper.removeItem(list, s[0], amount);
    }

    /** Adds as much of the stack as fits (onto matching stacks first, then empty main slots); true if all went in. */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
            ItemStack here = items.get(i);
            if (!here.isEmpty() && ItemStack.isSameItemSameComponents(here, stack) && here.isStackable()) {
                int room = Math.min(getMaxStackSize(here), here.getMaxStackSize()) - here.getCount();
                int moved = Math.min(room, stack.getCount());
                if (moved > 0) {
                    here.grow(moved);
                    stack.shrink(moved);
                }
            }
        }
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
            if (items.get(i).isEmpty()) {
                int moved = Math.min(stack.getCount(), stack.getMaxStackSize());
                items.set(i, stack.split(moved));
            }
        }
        return stack.isEmpty();
    }

    /** Adds the stack, dropping what does not fit at the player. */
    public void placeItemBackInInventory(ItemStack stack) {
        if (!add(stack) && !stack.isEmpty()) player.drop(stack, false);
    }

    public int getFreeSlot() {
        for (int i = 0; i < items.size(); i++) if (items.get(i).isEmpty()) return i;
        return -1;
    }

    /** Runs each stack's inventory tick (held items know whether they are selected). */
    public void tick() {
        for (NonNullList<ItemStack> list : compartments) {
            for (int i = 0; i < list.size(); i++) {
                ItemStack stack = list.get(i);
                if (!stack.isEmpty()) stack.inventoryTick(player.level(), player, i, list == items && i == selected);
            }
        }
    }

    /**
     * Empty here; the game's Inventory counts each change.
     */
    @Override
    public void setChanged() {
    }

    @Override
    public void clearContent() {
        for (List<ItemStack> list : compartments) list.replaceAll(s -> ItemStack.EMPTY);
    }
}
