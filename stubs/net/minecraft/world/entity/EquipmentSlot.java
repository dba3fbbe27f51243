// Stand-in for Minecraft's EquipmentSlot (the host is not available here): hands and armour; the index is the
// armour slot (feet 0 .. head 3) or the hand.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND(0), OFFHAND(1), FEET(0), LEGS(1), CHEST(2), HEAD(3);

    private final int index;

    EquipmentSlot(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
