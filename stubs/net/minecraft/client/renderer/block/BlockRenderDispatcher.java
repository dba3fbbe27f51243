// Stand-in for Minecraft's BlockRenderDispatcher (no models here): each block's model shows the sprite <ns>:block/<path> of its id.
package net.minecraft.client.renderer.block;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.SpriteModel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockRenderDispatcher {
    private final TextureAtlas blocks;
    private final Map<Block, BakedModel> models = new ConcurrentHashMap<>();

    public BlockRenderDispatcher(TextureAtlas blocks) {
        this.blocks = blocks;
    }

    public BakedModel getBlockModel(BlockState state) {
        // Models are cached per block, so all of a block's states share one model, whereas
        // Minecraft picks a model per state.
        return models.computeIfAbsent(state.getBlock(), block -> {
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
            return new SpriteModel(blocks.getSprite(id.withPrefix("block/")));
        });
    }
}
