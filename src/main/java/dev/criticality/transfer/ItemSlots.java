/*
 * Holds a fixed-size list of item stacks behind the ItemHandler contract, with one shared per-slot
 * limit and a validator. insert returns the leftover and extract returns what was taken, each
 * running onChange only on a real change. set and markChanged let the owning machine edit slots
 * directly and still notify.
 */
package dev.criticality.transfer;

import dev.criticality.platform.DataContext;
import dev.criticality.platform.ItemData;

import java.util.function.BiPredicate;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/** Item slots with validation and change notification. Implements {@link ItemHandler}. */
public class ItemSlots implements ItemHandler {

	private final NonNullList<ItemStack> stacks;

	private final BiPredicate<Integer, ItemStack> validator;

	private final Runnable onChange;

	private final int limit;

	public ItemSlots(int size, int limit, BiPredicate<Integer, ItemStack> validator, Runnable onChange) {
		this.stacks = NonNullList.withSize(size, ItemStack.EMPTY);
		this.limit = limit;
		this.validator = validator;
		this.onChange = onChange;
	}

	public ItemSlots(int size, Runnable onChange) {
		this(size, 64, (s, stack) -> true, onChange);
	}

	@Override
	public int slots() {
		return stacks.size();
	}

	@Override
	public ItemStack stack(int slot) {
		return stacks.get(slot);
	}

	@Override
	public ItemStack insert(int slot, ItemStack stack, boolean sim) {
		if (stack.isEmpty() || !isValid(slot, stack))
			return stack;
		var existing = stacks.get(slot);
		// Room is the smaller of the slot limit and the item's own max stack size, minus what is
		// already there. Example: limit 64, max 16, existing 10 gives room 6, so inserting 10
		// accepts 6 and returns 4.
		var room = Math.min(slotLimit(slot), stack.getMaxStackSize());
		if (!existing.isEmpty()) {
			if (!ItemData.sameItemAndData(stack, existing))
				return stack;
			room -= existing.getCount();
		}
		if (room <= 0)
			return stack;
		var accepted = Math.min(stack.getCount(), room);
		if (!sim) {
			if (existing.isEmpty()) {
				// A copy is stored, so the caller's stack is never held by the slot.
				stacks.set(slot, accepted >= stack.getCount() ? stack.copy() : stack.copyWithCount(accepted));
			} else {
				existing.grow(accepted);
			}
			onChange.run();
		}
		return stack.getCount() - accepted <= 0 ? ItemStack.EMPTY : stack.copyWithCount(stack.getCount() - accepted);
	}

	@Override
	public ItemStack extract(int slot, int amount, boolean sim) {
		if (amount <= 0)
			return ItemStack.EMPTY;
		var existing = stacks.get(slot);
		if (existing.isEmpty())
			return ItemStack.EMPTY;
		// When the whole stack is taken, a real extract hands back the stored instance itself and
		// empties the slot, while a simulated one returns a copy so the slot stays untouched.
		var removed = Math.min(amount, existing.getMaxStackSize());
		if (existing.getCount() <= removed) {
			if (sim)
				return existing.copy();
			stacks.set(slot, ItemStack.EMPTY);
			onChange.run();
			return existing;
		}
		if (!sim) {
			// A reduced copy replaces the slot instead of shrinking the stored stack in place.
			stacks.set(slot, existing.copyWithCount(existing.getCount() - removed));
			onChange.run();
		}
		return existing.copyWithCount(removed);
	}

	@Override
	public int slotLimit(int slot) {
		return limit;
	}

	@Override
	public boolean isValid(int slot, ItemStack stack) {
		return validator.test(slot, stack);
	}

	/** Internal set, bypassing validation. */
	public void set(int slot, ItemStack stack) {
		// No limit or validator check, but unlike FluidTank.set this does run onChange.
		stacks.set(slot, stack);
		onChange.run();
	}

	/** For code that manipulates {@link #stacks()} directly. */
	public void markChanged() {
		onChange.run();
	}

	public NonNullList<ItemStack> stacks() {
		return stacks;
	}

	public void save(CompoundTag tag, String name, DataContext ctx) {
		var list = new CompoundTag();
		ctx.saveItems(list, stacks);
		tag.put(name, list);
	}

	public void load(CompoundTag tag, String name, DataContext ctx) {
		// Loading fills the existing list through the context and runs no onChange.
		ctx.loadItems(tag.getCompound(name), stacks);
	}
}
