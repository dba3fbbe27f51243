/*
 * Draws a formed turbine's rotor, positioned relative to the controller block. It moves the pose
 * from the controller to the shaft base and spins everything about the vertical axis by the
 * controller's rotor angle for the partial tick. It then emits one box per shaft block and one
 * tilted box per blade offset that the controller reports. Nothing is drawn until the structure is
 * formed and has a shaft base. Off-screen rendering, a 96-block view distance and the controller's
 * own bounding box let the rotor be drawn when the controller block itself is not in view.
 */
package dev.criticality.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.criticality.Criticality;
import dev.criticality.content.turbine.TurbineControllerBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * Renderiza el rotor de la turbina: el eje y las aspas se dibujan por código
 * y giran con el ángulo del rotor.
 */
public class TurbineRenderer implements BlockEntityRenderer<TurbineControllerBlockEntity> {

    /** Radio del eje: 3px. */
    private static final float SHAFT_RADIUS = 3 / 16f;
    /** Medio grosor del aspa. */
    private static final float BLADE_THICKNESS = 1 / 16f;
    /** Media anchura del aspa. */
    private static final float BLADE_HALF_WIDTH = 6 / 16f;
    /** Inclinación de las aspas. */
    private static final float BLADE_PITCH = (float) Math.toRadians(28);

    public TurbineRenderer(BlockEntityRendererProvider.Context ctx) {}

    @Override
    public void render(TurbineControllerBlockEntity be, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        BlockPos shaftBase = be.shaftBase();
        Level level = be.getLevel();
        if (shaftBase == null || level == null || !be.isFormed()) {
            return;
        }
        TextureAtlasSprite shaftSprite = sprite("block/rotor_shaft");
        TextureAtlasSprite bladeSprite = sprite("block/rotor_blade");
        VertexConsumer consumer = buffers.getBuffer(RenderType.entityCutout(InventoryMenu.BLOCK_ATLAS));

        // Del controlador a la base del eje, girando con el rotor
        BlockPos controller = be.getBlockPos();
        pose.pushPose();
        // X and Z get +0.5 so the spin axis runs through the centre of the shaft column, while Y
        // is not offset so the first segment starts at the bottom face of the base block; e.g.
        // base (10,64,5) and controller (12,60,5) give a translation of (-1.5, 4, 0.5).
        pose.translate(shaftBase.getX() - controller.getX() + 0.5,
                shaftBase.getY() - controller.getY(),
                shaftBase.getZ() - controller.getZ() + 0.5);
        // The rotation is applied after the translation, so the shaft and every blade turn about
        // the shaft's own centre line rather than the controller's corner.
        pose.mulPose(Axis.YP.rotation(be.rotorAngle(partialTick)));

        // Eje: un tramo por bloque, con tapas solo en los extremos
        int shaftH = be.shaftLength();
        // Each segment takes the light of its own block; the two end flags are true only for the
        // last and the first segment, so a one-block shaft gets both and a zero length draws
        // nothing.
        for (int y = 0; y < shaftH; y++) {
            int combined = LevelRenderer.getLightColor(level, shaftBase.above(y));
            FluidRendering.box(consumer, pose.last(), -SHAFT_RADIUS, y, -SHAFT_RADIUS,
                    SHAFT_RADIUS, y + 1, SHAFT_RADIUS, shaftSprite, 0xFFFFFFFF, combined,
                    y == shaftH - 1, y == 0);
        }
        // Blade offsets are packed ints decoded by the controller's static helpers into positions
        // relative to the shaft base.
        for (int packed : be.rotorBlades()) {
            int dx = TurbineControllerBlockEntity.offsetX(packed);
            int dy = TurbineControllerBlockEntity.offsetY(packed);
            int dz = TurbineControllerBlockEntity.offsetZ(packed);
            int combined = LevelRenderer.getLightColor(level, shaftBase.offset(dx, dy, dz));
            // Las aspas junto al eje se alargan hacia dentro hasta tocarlo
            float start = Math.abs(dx) + Math.abs(dz) == 1 ? -0.8125f : -0.5f;
            pose.pushPose();
            pose.translate(dx, dy + 0.5, dz);
            // Orienta el aspa hacia fuera del eje y la inclina
            pose.mulPose(Axis.YP.rotation((float) -Math.atan2(dz, dx)));
            pose.mulPose(Axis.XP.rotation(BLADE_PITCH));
            FluidRendering.box(consumer, pose.last(), start, -BLADE_THICKNESS,
                    -BLADE_HALF_WIDTH, 0.5f, BLADE_THICKNESS, BLADE_HALF_WIDTH,
                    bladeSprite, 0xFFFFFFFF, combined, true, true);
            pose.popPose();
        }
        pose.popPose();
    }

    /**
     * Sprites are looked up in the block atlas by the mod's own resource path.
     */
    private static TextureAtlasSprite sprite(String path) {
        return Minecraft.getInstance().getTextureAtlas(InventoryMenu.BLOCK_ATLAS)
                .apply(Criticality.id(path));
    }

    @Override
    public boolean shouldRenderOffScreen(TurbineControllerBlockEntity be) {
        return true;
    }

    @Override
    public int getViewDistance() {
        return 96;
    }

    @Override
    public AABB getRenderBoundingBox(TurbineControllerBlockEntity be) {
        return be.getRenderBoundingBox();
    }
}
