/*
 * Draws a tank's stored fluid as one textured box inside the tank block. Render reads the first
 * fluid slot, turns its amount into a fill height between the floor and ceiling insets, and hangs
 * the box from the ceiling for gases. It then hands the sprite, tint and a light value to
 * FluidRendering.box.
 */
package dev.criticality.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.criticality.content.machine.tank.FluidTankBlockEntity;
import dev.criticality.platform.client.ClientPlatform;
import dev.criticality.transfer.FluidAmount;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.inventory.InventoryMenu;

/** Renders the tank's fluid as a box whose height tracks the stored amount;
 *  gases fill from the ceiling down. Emissive fluids are lit at least by
 *  their own light level. */
public class FluidTankRenderer implements BlockEntityRenderer<FluidTankBlockEntity> {
    /**
     * The box spans x and z from INSET to 1 - INSET = 0.874375.
     */
    private static final float INSET = 0.125625f;
    private static final float FLOOR = 0.063125f;
    private static final float CEILING = 0.936875f;

    public FluidTankRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(FluidTankBlockEntity blockEntity, float partialTicks, PoseStack pose,
                       MultiBufferSource buffers, int packedLight, int packedOverlay) {
        FluidAmount contents = blockEntity.tank().fluid(0);
        if (contents.isEmpty()) {
            return;
        }
        // Amounts above CAPACITY are capped at a full tank.
        float fraction = Math.min(1f, contents.amount() / (float) FluidTankBlockEntity.CAPACITY);
        // Gases render inverted - the gas layer fills from the ceiling down.
        float fill = Math.max(0.01f, fraction * 0.87375f);
        boolean gas = ClientPlatform.fluidIsGas(contents.fluid());
        float bottom = gas ? CEILING - fill : FLOOR;
        float top = gas ? CEILING : FLOOR + fill;
        TextureAtlasSprite sprite = FluidRendering.stillSprite(contents.fluid());
        int tint = ClientPlatform.fluidTint(contents.fluid());
        // Light level × 16 moves it into packed-light units (15 gives 0xF0), and × 0x10001 copies
        // it into both the block and sky halves, giving 0xF000F0. The larger of the two packed
        // ints is used.
        int tankLight = Math.max(packedLight, 0xF000F0 & (contents.fluid().getFluidType().getLightLevel() * 16) * 0x10001);
        VertexConsumer consumer = buffers.getBuffer(RenderType.entityTranslucentCull(InventoryMenu.BLOCK_ATLAS));
        FluidRendering.box(consumer, pose.last(), INSET, bottom, INSET, 0.874375f, top, 0.874375f,
                sprite, tint, tankLight, true, true);
    }
}
