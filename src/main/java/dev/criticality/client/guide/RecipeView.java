package dev.criticality.client.guide;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.ShapedRecipe;

/**
 * A recipe as the manual draws it — the result, the ingredient cells in crafting-grid
 * order, and whether a cook is what turns them into it.
 */
public record RecipeView(int width, List<Ingredient> ingredients, ItemStack result, boolean cooking) {

    public static RecipeView of(Recipe<?> recipe, ItemStack result) {
        // A copy, so the view does not follow later changes to the recipe's list.
        List<Ingredient> ingredients = List.copyOf(recipe.getIngredients());
        int width;
        if (recipe instanceof ShapedRecipe shaped) {
            width = shaped.getWidth();
        } else {
            // Otherwise: the smallest grid width that holds the ingredients.
            width = ingredients.size() <= 1 ? 1 : ingredients.size() <= 4 ? 2 : 3;
        }
        // The result is copied so drawing never shares the caller's stack.
        return new RecipeView(width, ingredients, result.copy(), recipe instanceof AbstractCookingRecipe);
    }

    public int height() {
        // Rounds up: 5 ingredients at width 2 take three rows; a width of 0 or less gives 0 rows
        // instead of dividing by zero.
        return width <= 0 ? 0 : (ingredients.size() + width - 1) / width;
    }
}
