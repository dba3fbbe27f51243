// Stand-in for Minecraft's RecipeType (the host is not available here): the kinds of recipe, by id.
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceLocation;

public interface RecipeType<T extends Recipe<?>> {
    RecipeType<Recipe<?>> CRAFTING = simple(ResourceLocation.withDefaultNamespace("crafting"));
    RecipeType<Recipe<?>> SMELTING = simple(ResourceLocation.withDefaultNamespace("smelting"));
    RecipeType<Recipe<?>> BLASTING = simple(ResourceLocation.withDefaultNamespace("blasting"));
    RecipeType<Recipe<?>> SMOKING = simple(ResourceLocation.withDefaultNamespace("smoking"));
    RecipeType<Recipe<?>> CAMPFIRE_COOKING = simple(ResourceLocation.withDefaultNamespace("campfire_cooking"));

    ResourceLocation id();

    static <T extends Recipe<?>> RecipeType<T> simple(ResourceLocation id) {
        return new RecipeType<>() {
            @Override
            public ResourceLocation id() {
                return id;
            }

            @Override
            public String toString() {
                return id.toString();
            }
        };
    }
}
