package dev.criticality.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.criticality.Criticality;
import dev.criticality.content.power.HeliostatBlockEntity;
import dev.criticality.content.power.Sky;
import dev.criticality.content.power.SolarTrackerBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Renderiza los colectores que siguen al sol: la chapa (y, en el heliostato,
 * el espejo) gira sobre la peana según la posición del sol.
 */
public class SunFollowerRenderer<T extends BlockEntity> implements BlockEntityRenderer<T> {

    /** Mitad del lado de la chapa. */
    private static final float HALF = 0.95f;
    /** Grosor de la chapa. */
    private static final float THICKNESS = 0.04f;

    public SunFollowerRenderer(BlockEntityRendererProvider.Context ctx) {}

    /**
     * Builds one rotation from the block entity type, then draws the plate, its back and the
     * central bar in that rotated frame around a pivot above the base. Any other type draws flat
     * with the identity rotation.
     */
    @Override
    public void render(T be, float partialTick, PoseStack pose, MultiBufferSource buffers,
                       int light, int overlay) {
        if (be.getLevel() == null) return;

        // Un solo tiempo del día para todos los cálculos
        double day = be.getLevel().getTimeOfDay(partialTick);
        // With the sun below zero elevation the heliostat folds down whatever its target.
        boolean sunUp = Sky.elevation(be.getLevel()) > 0;
        boolean mirror = be instanceof HeliostatBlockEntity;
        Quaternionf rot = new Quaternionf();
        if (be instanceof SolarTrackerBlockEntity) {
            rot.rotateZ((float) SolarTrackerBlockEntity.tilt(day));
        } else if (be instanceof HeliostatBlockEntity hel) {
            // Encarado al blanco: la normal de la chapa es la bisectriz entre
            // el sol y la dirección al blanco
            BlockPos aim = hel.target();
            double[] s = Sky.sun(day);
            if (aim == null || !sunUp) {
                // Sin blanco o de noche, la chapa se abate
                rot.rotateX((float) Math.toRadians(80));
            } else {
                // Dirección desde el eje de la chapa hasta el centro del blanco
                BlockPos heliPos = hel.getBlockPos();
                // X and Z need no half-block offset because the pivot and the target centre both
                // sit at +0.5. Y runs from the pivot, 1.25 above the base, to the target's centre;
                // a target two blocks up gives 2 + 0.5 - 1.25 = 1.25.
                Vector3f toAim = new Vector3f(aim.getX() - heliPos.getX(),
                        (float) (aim.getY() + 0.5 - heliPos.getY() - 1.25),
                        aim.getZ() - heliPos.getZ()).normalize();
                // The sum of two unit vectors points along their bisector, so the plate faces
                // halfway between sun and target when s is a unit vector too.
                Vector3f normal = new Vector3f((float) s[0], (float) s[1], (float) s[2]).add(toAim);
                // A sun and target in opposite directions give a near-zero sum that cannot be
                // normalized, so the plate then stays flat.
                if (normal.lengthSquared() > 1.0e-6) {
                    // Turns the plate's local up axis, the lit face, onto the computed normal.
                    rot.rotationTo(new Vector3f(0, 1, 0), normal.normalize());
                }
            }
        }

        String texture = mirror ? "block/heliostat_mirror" : "block/solar_tracker_modules";
        TextureAtlasSprite top = Minecraft.getInstance().getTextureAtlas(InventoryMenu.BLOCK_ATLAS)
                .apply(Criticality.id(texture));
        TextureAtlasSprite side = Minecraft.getInstance().getTextureAtlas(InventoryMenu.BLOCK_ATLAS)
                .apply(Criticality.id("block/solar_panel_back"));
        VertexConsumer consumer = buffers.getBuffer(RenderType.entityCutout(InventoryMenu.BLOCK_ATLAS));

        // Light is sampled one block up, where the plate sits, not at the base.
        int packed = LevelRenderer.getLightColor(be.getLevel(), be.getBlockPos().above());
        pose.pushPose();
        // El eje de giro queda por encima de la peana
        pose.translate(0.5, mirror ? 1.25 : 1.25, 0.5);
        pose.mulPose(rot);
        // Dorso de la chapa, por debajo del eje
        FluidRendering.box(consumer, pose.last(), -HALF, -THICKNESS, -HALF, HALF, 0, HALF,
                side, 0xFFFFFFFF, packed, false, true);
        // La cara que recibe la luz lleva la textura del colector
        FluidRendering.box(consumer, pose.last(), -HALF, 0, -HALF, HALF, 0.001f, HALF,
                top, 0xFFFFFFFF, packed, true, false);
        // Barra central bajo la chapa
        FluidRendering.box(consumer, pose.last(), -0.08f, -0.16f, -0.08f, 0.08f, -0.04f, 0.08f,
                side, 0xFF8A9096, packed, true, true);
        pose.popPose();
    }

    /**
     * The plate is 1.9 blocks wide, twice HALF, and rises above its block, so it has to keep
     * drawing when the block's own box is off-screen.
     */
    @Override
    public boolean shouldRenderOffScreen(T be) {
        return true;
    }
}
