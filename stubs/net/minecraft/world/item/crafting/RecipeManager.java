// Stand-in for Minecraft's RecipeManager (the host is not available here): recipes looked up by id from
// data/<ns>/recipe/<path>.json (shaped, shapeless and cooking recipes are read; other types keep their
// "ingredients" list if they have one).
package net.minecraft.world.item.crafting;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import standin.DataPack;

/**
 * Reads each recipe file on its first lookup and caches the outcome, misses included, so later
 * changes to the file go unseen; Minecraft loads all recipes when data packs load.
 */
public class RecipeManager {
    private final Map<ResourceLocation, Optional<RecipeHolder<?>>> cache = new HashMap<>();

    public Optional<RecipeHolder<?>> byKey(ResourceLocation id) {
        return cache.computeIfAbsent(id, RecipeManager::load);
    }

    private static Optional<RecipeHolder<?>> load(ResourceLocation id) {
        JsonObject json = DataPack.json("data/" + id.getNamespace() + "/recipe/" + id.getPath() + ".json");
        if (json == null || !json.has("type")) return Optional.empty();
        String type = json.get("type").getAsString();
        ItemStack result = json.has("result") ? stack(json.get("result")) : ItemStack.EMPTY;
        Recipe<?> recipe = switch (type) {
            case "minecraft:crafting_shaped" -> shaped(json, result);
            // Cooking time and experience in the file are not read.
            case "minecraft:smelting", "minecraft:blasting", "minecraft:smoking", "minecraft:campfire_cooking" ->
                    new AbstractCookingRecipe(ingredient(json.get("ingredient")), result) {};
            // Any other type, even an unknown one, still yields a recipe here, while Minecraft
            // skips recipes of a type it doesn't know.
            default -> listed(json, result);
        };
        return Optional.of(new RecipeHolder<>(recipe));
    }

    private static Recipe<?> shaped(JsonObject json, ItemStack result) {
        JsonArray pattern = json.getAsJsonArray("pattern");
        JsonObject key = json.getAsJsonObject("key");
        int height = pattern.size();
        int width = 0;
        for (JsonElement row : pattern) width = Math.max(width, row.getAsString().length());
        NonNullList<Ingredient> cells = NonNullList.withSize(width * height, Ingredient.EMPTY);
        for (int r = 0; r < height; r++) {
            String row = pattern.get(r).getAsString();
            for (int c = 0; c < row.length(); c++) {
                String symbol = String.valueOf(row.charAt(c));
                // A symbol other than a space that has no key entry leaves its cell empty, whereas
                // Minecraft rejects such a recipe.
                if (key.has(symbol)) cells.set(r * width + c, ingredient(key.get(symbol)));
            }
        }
        return new ShapedRecipe(width, cells, result);
    }

    private static Recipe<?> listed(JsonObject json, ItemStack result) {
        NonNullList<Ingredient> ingredients = NonNullList.create();
        if (json.has("ingredients")) for (JsonElement e : json.getAsJsonArray("ingredients")) ingredients.add(ingredient(e));
        return new Recipe<Object>() {
            @Override
            public NonNullList<Ingredient> getIngredients() {
                return ingredients;
            }

            @Override
            public ItemStack getResultItem(HolderLookup.Provider registries) {
                return result;
            }
        };
    }

    /** {"item": id}, {"tag": id} or a list of those. */
    private static Ingredient ingredient(JsonElement json) {
        if (json == null) return Ingredient.EMPTY;
        if (json.isJsonArray()) {
            List<ItemStack> all = new java.util.ArrayList<>();
            for (JsonElement e : json.getAsJsonArray()) all.addAll(List.of(ingredient(e).getItems()));
            return Ingredient.of(all.toArray(ItemStack[]::new));
        }
        JsonObject o = json.getAsJsonObject();
        if (o.has("item")) return Ingredient.of(item(o.get("item").getAsString()));
        if (o.has("tag")) {
            TagKey<Item> tag = TagKey.create(Registries.ITEM, ResourceLocation.parse(o.get("tag").getAsString()));
            return Ingredient.of(DataPack.tag(tag).stream().map(BuiltInRegistries.ITEM::get).map(ItemStack::new)
                    .toArray(ItemStack[]::new));
        }
        return Ingredient.EMPTY;
    }

    /** {"id": id, "count": n} or a bare id. */
    private static ItemStack stack(JsonElement json) {
        if (json.isJsonPrimitive()) return new ItemStack(item(json.getAsString()));
        JsonObject o = json.getAsJsonObject();
        String id = o.has("id") ? o.get("id").getAsString() : o.get("item").getAsString();
        return new ItemStack(item(id), o.has("count") ? o.get("count").getAsInt() : 1);
    }

    private static Item item(String id) {
        return BuiltInRegistries.ITEM.get(ResourceLocation.parse(id));
    }
}
