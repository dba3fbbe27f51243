// Stand-in for Minecraft's ItemRenderer (no models here): each item's model shows the sprite <ns>:item/<path> of its id.
package net.minecraft.client.renderer.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.SpriteModel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemRenderer {
    private final TextureAtlas atlas;
    private final Map<Item, BakedModel> models = new ConcurrentHashMap<>();

    public ItemRenderer(TextureAtlas atlas) {
        this.atlas = atlas;
    }

    /**
     * Level, entity and seed are ignored here; the game's version can pick an override model by
     * stack, holder and seed.
     */
    public BakedModel getModel(ItemStack stack, @Nullable Level level, @Nullable LivingEntity entity, int seed) {
        return models.computeIfAbsent(stack.getItem(),
                item -> new SpriteModel(atlas.getSprite(BuiltInRegistries.ITEM.getKey(item).withPrefix("item/"))));
    }
}
