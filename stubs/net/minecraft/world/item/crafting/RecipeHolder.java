// Stand-in for Minecraft's RecipeHolder (the host is not available here): a recipe found by its id.
package net.minecraft.world.item.crafting;

/**
 * Holds no recipe id, unlike vanilla, which pairs the id with the recipe.
 */
public record RecipeHolder<T extends Recipe<?>>(T value) {
}
