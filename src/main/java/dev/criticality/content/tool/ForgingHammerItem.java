package dev.criticality.content.tool;

import dev.criticality.platform.BaseItem;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The forging hammer: a crafting tool. It stays in the grid after a craft, worn by one use, until its
 * durability is spent.
 */
public class ForgingHammerItem extends BaseItem {

    public ForgingHammerItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public boolean hasCraftingRemainingItem(ItemStack stack) {
        // Always true, so every craft asks for a remainder.
        return true;
    }

    @Override
    public ItemStack getCraftingRemainingItem(ItemStack stack) {
        // The last use breaks it: nothing is left.
        int damage = stack.getDamageValue() + 1;
        // Example: with max damage 64, a hammer at 63 would reach 64 and breaks instead.
        if (damage >= stack.getMaxDamage()) return ItemStack.EMPTY;
        // One hammer comes back, even from a larger stack.
        ItemStack worn = stack.copyWithCount(1);
        worn.setDamageValue(damage);
        return worn;
    }
}
