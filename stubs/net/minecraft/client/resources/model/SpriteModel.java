// Stand-in model (no models here): a cube showing one sprite on every face, named after the block or item it stands for.
package net.minecraft.client.resources.model;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public final class SpriteModel implements BakedModel {
    private final TextureAtlasSprite sprite;
    private final List<BakedQuad> face;

    public SpriteModel(TextureAtlasSprite sprite) {
        this.sprite = sprite;
        this.face = List.of(new BakedQuad(sprite));
    }

    @Override
    public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource random) {
        // A full cube: one face per side, none unculled.
        return side == null ? List.of() : face;
    }

    @Override
    public TextureAtlasSprite getParticleIcon() {
        return sprite;
    }
}
