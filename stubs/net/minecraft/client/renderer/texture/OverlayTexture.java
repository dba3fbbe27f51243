// Stand-in for Minecraft's OverlayTexture (no textures here): only the packed "no overlay" coordinates renderers write.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    /** Overlay u 0, v 10 (v in the high 16 bits): the row that leaves a vertex's colour as it is. */
    public static final int NO_OVERLAY = 10 << 16;

    private OverlayTexture() {
    }
}
