// Stand-in for Minecraft's TextureAtlas (no textures here): sprites by name, present when assets/<ns>/textures/<path>.png is on the classpath, else the missing sprite.
package net.minecraft.client.renderer.texture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlas {
    private final TextureAtlasSprite missing;
    private final Map<ResourceLocation, TextureAtlasSprite> sprites = new ConcurrentHashMap<>();

    public TextureAtlas(ResourceLocation location) {
        // The location is ignored here, unlike Minecraft's atlas, which keeps it.
        this.missing = new TextureAtlasSprite(new SpriteContents(MissingTextureAtlasSprite.getLocation()));
    }

    public TextureAtlasSprite getSprite(ResourceLocation name) {
        return sprites.computeIfAbsent(name, n -> {
            String file = "assets/" + n.getNamespace() + "/textures/" + n.getPath() + ".png";
            return TextureAtlas.class.getClassLoader().getResource(file) == null
                    ? missing
                    : new TextureAtlasSprite(new SpriteContents(n));
        });
    }
}
