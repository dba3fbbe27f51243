/*
 * Draws the radiator fan block entity as a flat hub plus five pitched blades, all textured with
 * one blade sprite through FluidRendering.box into a cutout buffer. The pose is moved to the
 * block's centre at HEIGHT and spun about Y by the entity's angle for this partial tick. Each
 * blade then turns by its share of a full circle and tilts by PITCH.
 */
package dev.criticality.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.criticality.Criticality;
import dev.criticality.content.industrial.RadiatorFanBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.inventory.InventoryMenu;

/** Draws the spinning radiator fan: a hub and pitched blades. */
public class RadiatorFanRenderer implements BlockEntityRenderer<RadiatorFanBlockEntity> {
    private static final int BLADES = 5;
    /**
     * Half-width of the hub in block units: 0.15625 is 2.5/16, so the hub is 5/16 wide.
     */
    private static final float HUB = 0.15625f;
    private static final float TIP = 0.45f;
    private static final float CHORD = 0.1625f;
    private static final float THICKNESS = 0.0375f;
    private static final float HEIGHT = 11f / 16f;
    /** Blade pitch. */
    private static final float PITCH = (float) Math.toRadians(24);

    public RadiatorFanRenderer(final BlockEntityRendererProvider.Context ctx) {
    }

    @Override
    public void render(final RadiatorFanBlockEntity rad, final float partialTick, final PoseStack pose, final MultiBufferSource buffers,
            final int combinedLight, final int combinedOverlay) {
        // The light lookup below reads from the level, so nothing is drawn without one.
        if (rad.getLevel() == null) {
            return;
        }
        final var sprite = Minecraft.getInstance()
                .getTextureAtlas(InventoryMenu.BLOCK_ATLAS)
                .apply(Criticality.id("block/radiator_fan_blade"));
        final var vc = buffers.getBuffer(
                RenderType.entityCutout(InventoryMenu.BLOCK_ATLAS));
        // Lit by the cell above the block.
        final var light = LevelRenderer.getLightColor(rad.getLevel(), rad.getBlockPos().above());

        pose.pushPose();
        pose.translate(0.5, HEIGHT, 0.5);
        pose.mulPose(Axis.YP.rotation(rad.angle(partialTick)));

        // The hub: a flat, dark-tinted block at the centre.
        FluidRendering.box(vc, pose.last(), -HUB, -0.075f, -HUB, HUB, 0.075f, HUB,
                sprite, 0xFF4A4F55, light, true, true);

        for (var i = 0; i < BLADES; i++) {
            // Each blade gets its own push so its two rotations do not pile onto the next blade.
            pose.pushPose();
            // With five blades the step is 2π/5, or 72°, so blade 2 sits at 144°.
            pose.mulPose(Axis.YP.rotation((float) (Math.PI * 2 * i / BLADES)));
            // Each blade is pitched about its own length.
            pose.mulPose(Axis.XP.rotation(PITCH));
            // The blade root at 0.125 lies inside the hub's 0.15625 half-width, so no gap shows
            // between hub and blade.
            FluidRendering.box(vc, pose.last(),
                    0.125f, -THICKNESS, -CHORD / 2,
                    TIP, THICKNESS, CHORD / 2,
                    sprite, 0xFFFFFFFF, light, true, true);
            pose.popPose();
        }
        pose.popPose();
    }
}
