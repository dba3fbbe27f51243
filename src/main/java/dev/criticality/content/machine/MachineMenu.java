package dev.criticality.content.machine;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

/**
 * The menu of a machine: the machine's own slots first, then (if the screen shows it) the player's
 * inventory. Shift-click moves a stack between the two groups.
 */
public abstract class MachineMenu<T extends MachineBlockEntity> extends AbstractContainerMenu {
    /** Squared reach: the menu closes once the player is more than eight blocks away. */
    private static final double REACH_SQR = 64.0;

    private final T machine;
    /** Slots 0 until this index are the machine's; the player's inventory follows. */
    private int machineSlots;

    protected MachineMenu(@Nullable MenuType<?> type, int containerId, T machine) {
        super(type, containerId);
        this.machine = machine;
    }

    /** The machine this menu shows, on the client its client-side block entity. */
    public T machine() {
        return machine;
    }

    /**
     * The client-side machine a menu opens on, found at the position the server wrote when it opened
     * the menu.
     */
    protected static <B extends MachineBlockEntity> B clientMachine(Inventory inventory, FriendlyByteBuf data,
                                                                   Class<B> type) {
        BlockPos pos = data.readBlockPos();
        BlockEntity found = inventory.player.level().getBlockEntity(pos);
        // A null or other block entity at the position fails too. The client's menu then has no
        // machine and is not opened empty.
        if (!type.isInstance(found)) {
            throw new IllegalStateException("No " + type.getSimpleName() + " at " + pos + " for its menu");
        }
        return type.cast(found);
    }

    /** Adds one of the machine's slots; they must all come before the player's inventory. */
    protected void addMachineSlot(Slot slot) {
        addSlot(slot);
        // quickMoveStack splits slots on this count, so machine slots must be added before
        // addPlayerInventory.
        machineSlots++;
    }

    /** The player's 27 inventory slots with their top left at (x, y), and the hotbar 58 below. */
    protected void addPlayerInventory(Inventory inventory, int x, int y) {
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Inventory indices 9 to 35 are the main rows, 18 pixels apart. Example: row 1,
                // column 2 is index 20 at (x + 36, y + 18).
                addSlot(new Slot(inventory, 9 + row * 9 + column, x + column * 18, y + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            // Hotbar indices 0 to 8. 58 is three rows of 18 plus a 4-pixel gap.
            addSlot(new Slot(inventory, column, x + column * 18, y + 58));
        }
    }

    @Override
    public boolean stillValid(Player player) {
        // Closes when the machine is broken, when the player is in another level, or when the
        // player is beyond eight blocks of the block's centre.
        return !machine.isRemoved() && machine.getLevel() == player.level()
                && player.distanceToSqr(Vec3.atCenterOf(machine.getBlockPos())) <= REACH_SQR;
    }

    /**
     * Shift-click: a machine slot empties into the player's inventory (hotbar last), a player slot
     * into the machine slots that take it. Returns what was in the slot, or empty when nothing moved.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem() || !slot.mayPickup(player)) return ItemStack.EMPTY;
        ItemStack original = slot.getItem().copy();
        // The move works on a copy, and what is left is written back through the slot, so slots that
        // front a handler see every change.
        ItemStack moving = original.copy();
        // With reverse set, the player's slots are tried from the highest index down. Into the
        // machine, lowest index first.
        boolean moved = index < machineSlots
                ? moveItemStackTo(moving, machineSlots, slots.size(), true)
                : moveItemStackTo(moving, 0, machineSlots, false);
        // Nothing fitted. The slot is left untouched, and empty tells the caller there is nothing
        // more to move.
        if (!moved || moving.getCount() == original.getCount()) return ItemStack.EMPTY;
        if (index < machineSlots) {
            // Taken out through the slot, so a handler's own extraction rules hold.
            slot.remove(original.getCount() - moving.getCount());
        } else {
            // A player slot takes the remainder directly. An emptied stack becomes EMPTY rather
            // than a zero-count stack.
            slot.set(moving.isEmpty() ? ItemStack.EMPTY : moving);
        }
        slot.setChanged();
        return original;
    }
}
