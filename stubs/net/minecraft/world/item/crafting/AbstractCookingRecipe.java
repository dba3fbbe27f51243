// Stand-in for Minecraft's AbstractCookingRecipe (the host is not available here): one ingredient cooked
// into a result (smelting, blasting, smoking, campfire).
package net.minecraft.world.item.crafting;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

/**
 * Keeps no group, experience or cooking time, unlike vanilla's cooking recipes.
 */
public abstract class AbstractCookingRecipe implements Recipe<Object> {
    private final Ingredient ingredient;
    private final ItemStack result;

    protected AbstractCookingRecipe(Ingredient ingredient, ItemStack result) {
        this.ingredient = ingredient;
        this.result = result;
    }

    @Override
    public NonNullList<Ingredient> getIngredients() {
        NonNullList<Ingredient> list = NonNullList.create();
        list.add(ingredient);
        return list;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return result;
    }
}
