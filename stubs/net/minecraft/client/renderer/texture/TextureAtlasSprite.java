// Stand-in for Minecraft's TextureAtlasSprite (no textures here): a named sprite spanning the whole 0..1 uv square.
package net.minecraft.client.renderer.texture;

public class TextureAtlasSprite {
    private final SpriteContents contents;

    public TextureAtlasSprite(SpriteContents contents) {
        this.contents = contents;
    }

    public SpriteContents contents() {
        return contents;
    }

    public float getU0() {
        return 0f;
    }

    public float getU1() {
        return 1f;
    }

    public float getV0() {
        return 0f;
    }

    public float getV1() {
        return 1f;
    }

    /** The atlas u at {@code fraction} (0..1) across the sprite. */
    public float getU(float fraction) {
        return getU0() + (getU1() - getU0()) * fraction;
    }

    /** The atlas v at {@code fraction} (0..1) down the sprite. */
    public float getV(float fraction) {
        return getV0() + (getV1() - getV0()) * fraction;
    }

    @Override
    public String toString() {
        return "Sprite[" + contents.name() + "]";
    }
}
