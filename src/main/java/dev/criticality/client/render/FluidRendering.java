package dev.criticality.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.criticality.platform.client.ClientPlatform;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.material.Fluid;

/**
 * Textured boxes for the block-entity renderers: fluid in a tank, turbine shafts and blades,
 * fan hubs, collector plates and projected blocks. Written in the entity vertex format
 * (position, colour, uv, overlay, light, normal), so the buffer must be an entity render type
 * on the block atlas.
 */
public final class FluidRendering {

    private FluidRendering() {}

    /** The fluid's still sprite on the block atlas, as its client extension names it. */
    public static TextureAtlasSprite stillSprite(Fluid fluid) {
        // The sprite comes from the block atlas, so any buffer it is drawn into must be bound to
        // that atlas too.
        return Minecraft.getInstance().getTextureAtlas(InventoryMenu.BLOCK_ATLAS)
                .apply(ClientPlatform.fluidStillTexture(fluid));
    }

    /**
     * The box from {@code (x0, y0, z0)} to {@code (x1, y1, z1)} under {@code pose}: its four sides
     * always, its top face only when {@code top} and its bottom only when {@code bottom}, so
     * stacked segments show no faces between them. Every face is textured with {@code sprite}
     * (one sprite per block: a face up to a block across shows that share of the sprite, a larger
     * face the whole of it), multiplied by {@code argb} (alpha included) and lit by
     * {@code packedLight}. Faces wind counter-clockwise seen from outside.
     */
    public static void box(VertexConsumer c, PoseStack.Pose pose, float x0, float y0, float z0,
                           float x1, float y1, float z1, TextureAtlasSprite sprite, int argb,
                           int packedLight, boolean top, boolean bottom) {
        // Sizes in blocks, passed on so each face shows a matching share of the sprite. Example: a
        // side 0.5 wide and 3 high shows half the sprite across and all of it up.
        float w = x1 - x0;
        float h = y1 - y0;
        float d = z1 - z0;
        // Each face is given bottom-left, bottom-right, top-right, top-left as seen from outside.
        // north (-z) and south (+z)
        face(c, pose, sprite, argb, packedLight, 0, 0, -1, w, h,
                x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0);
        face(c, pose, sprite, argb, packedLight, 0, 0, 1, w, h,
                x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1);
        // west (-x) and east (+x)
        face(c, pose, sprite, argb, packedLight, -1, 0, 0, d, h,
                x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0);
        face(c, pose, sprite, argb, packedLight, 1, 0, 0, d, h,
                x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1);
        if (top) {
            face(c, pose, sprite, argb, packedLight, 0, 1, 0, w, d,
                    x0, y1, z1, x1, y1, z1, x1, y1, z0, x0, y1, z0);
        }
        if (bottom) {
            face(c, pose, sprite, argb, packedLight, 0, -1, 0, w, d,
                    x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1);
        }
    }

    /**
     * One quad, corners in the order bottom-left, bottom-right, top-right, top-left;
     * {@code across} and {@code up} are its size in blocks, which choose the share of the
     * sprite it shows (capped at the whole sprite).
     */
    private static void face(VertexConsumer c, PoseStack.Pose pose, TextureAtlasSprite sprite, int argb,
                             int light, float nx, float ny, float nz, float across, float up,
                             float ax, float ay, float az, float bx, float by, float bz,
                             float cx, float cy, float cz, float dx, float dy, float dz) {
        float u0 = sprite.getU0();
        // abs keeps a box given with x1 < x0 from asking for a negative share. The cap at 1
        // stretches the whole sprite over a face larger than a block rather than repeating it.
        float u1 = sprite.getU(Math.min(1f, Math.abs(across)));
        float v0 = sprite.getV0();
        // Same rule up the face: a liquid 0.25 high takes the bottom quarter of the sprite's
        // height.
        float v1 = sprite.getV(Math.min(1f, Math.abs(up)));
        // v grows downwards on the sprite, so the top edge takes v0.
        vertex(c, pose, ax, ay, az, argb, u0, v1, light, nx, ny, nz);
        vertex(c, pose, bx, by, bz, argb, u1, v1, light, nx, ny, nz);
        vertex(c, pose, cx, cy, cz, argb, u1, v0, light, nx, ny, nz);
        vertex(c, pose, dx, dy, dz, argb, u0, v0, light, nx, ny, nz);
    }

    private static void vertex(VertexConsumer c, PoseStack.Pose pose, float x, float y, float z, int argb,
                               float u, float v, int light, float nx, float ny, float nz) {
        // The attributes go in the entity format's order. setNormal takes the pose, so normals
        // turn with the box.
        c.addVertex(pose, x, y, z)
                .setColor(argb)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, nx, ny, nz);
    }
}
