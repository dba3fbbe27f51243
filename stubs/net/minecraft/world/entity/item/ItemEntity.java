// Stand-in for Minecraft's ItemEntity (the host is not available here): a dropped stack that disappears
// after five minutes.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private static final int LIFETIME = 6000;
    private ItemStack item;
    private int age;

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        super(level);
        setPos(x, y, z);
        this.item = item;
    }

    public ItemStack getItem() {
        return item;
    }

    @Override
    public float getBbWidth() {
        return 0.25F;
    }

    @Override
    public float getBbHeight() {
        return 0.25F;
    }

    @Override
    public void tick() {
        super.tick();
        // Unlike Minecraft, this entity never merges with other item entities and has no gravity.
        if (item.isEmpty() || ++age >= LIFETIME) discard();
    }
}
