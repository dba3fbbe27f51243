// Stand-in for Minecraft's ModelManager (no models here): hands out the model shown for anything without one.
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureAtlas;

public class ModelManager {
    private final BakedModel missing;

    public ModelManager(TextureAtlas blocks) {
        this.missing = new SpriteModel(blocks.getSprite(MissingTextureAtlasSprite.getLocation()));
    }

    public BakedModel getMissingModel() {
        return missing;
    }
}
