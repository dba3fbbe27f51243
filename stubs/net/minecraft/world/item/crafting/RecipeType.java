// Stand-in for Minecraft's RecipeType (the host is not available here): the kinds of recipe (the mod names
// smelting when it asks for burn times).
package net.minecraft.world.item.crafting;

public interface RecipeType<T extends Recipe<?>> {
    /**
     * Only smelting exists here, and it is not registered; vanilla registers every recipe type.
     */
    RecipeType<Recipe<?>> SMELTING = new RecipeType<>() {};
}
