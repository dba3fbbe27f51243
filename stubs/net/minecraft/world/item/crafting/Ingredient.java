// Stand-in for Minecraft's Ingredient (the host is not available here): the items a recipe cell accepts
// (listed items, or the members of an item tag).
package net.minecraft.world.item.crafting;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient EMPTY = new Ingredient(List.of());

    private final List<ItemStack> items;

    private Ingredient(List<ItemStack> items) {
        this.items = items;
    }

    public static Ingredient of(ItemLike... items) {
        return new Ingredient(Arrays.stream(items).map(ItemStack::new).toList());
    }

    public static Ingredient of(ItemStack... stacks) {
        return new Ingredient(Arrays.stream(stacks).filter(s -> !s.isEmpty()).toList());
    }

    public ItemStack[] getItems() {
        return items.stream().map(ItemStack::copy).toArray(ItemStack[]::new);
    }

    @Override
    public boolean test(ItemStack stack) {
        // An empty ingredient matches nothing here; vanilla's matches an empty stack.
        for (ItemStack s : items) if (s.is(stack.getItem())) return true;
        return false;
    }
}
