/*
 * Draws a blue Cherenkov glow for a formed reactor from the controller's client-synced layout: a
 * corner position, a row-major string of cell codes, a width and a height. Render turns the synced
 * power into an intensity from 0 to 1 on a log scale. It then lays a glowing plate just above each
 * 'F' cell and wraps the bounding rectangle of those cells in two nested translucent haze boxes.
 * Column and quad only emit vertices, all through Render.positionColor into the lightning buffer,
 * and quad sends every face twice so it shows from both sides.
 */
package dev.criticality.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.criticality.Criticality;
import dev.criticality.client.dev.AutoTest;
import dev.criticality.platform.Render;
import dev.criticality.reactor.ReactorControllerBlockEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;

/**
 * Renders the Cherenkov glow over the fuel columns of a formed reactor, scaled by the
 * reactor's synced power.
 */
public class CherenkovRenderer implements BlockEntityRenderer<ReactorControllerBlockEntity> {
    /**
     * Plain RGB with no alpha; a per-frame alpha is ORed into bits 24 to 31 before any vertex is
     * sent.
     */
    private static final int BLUE = 0x2F7CFF;
    private static final int PLATE = 0x5AB4FF;

    // Debug/test guard so the [autotest] report is logged only once.
    private static boolean reported;

    public CherenkovRenderer(BlockEntityRendererProvider.Context ctx) {}

    /**
     * Draws the Cherenkov glow: a plate on the surface above each fuel cell, plus two
     * translucent haze boxes around the whole fuel region.
     */
    @Override
    public void render(ReactorControllerBlockEntity reactor, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffers, int packedLight, int packedOverlay) {
        BlockPos corner = reactor.clientCorner();
        String cells = reactor.clientCells();
        int width = reactor.clientWidth();
        // All synced layout values must be present before anything is drawn; an empty cell string
        // or an unformed reactor draws nothing.
        if (corner == null || width <= 0 || cells.isEmpty() || !reactor.isFormed() || reactor.getLevel() == null) {
            return;
        }

        double power = reactor.clientPower();
        // Maps power on a log scale: 1e-4 or less gives 0 and returns below, 0.01 gives (-2 + 4) /
        // 3.7 ≈ 0.54, and about 0.5 or more clamps to 1. The 1e-12 floor keeps log10 finite for
        // zero or negative power.
        double intensity = (Math.log10(Math.max(power, 1.0E-12)) + 4.0) / 3.7;
        if (intensity <= 0.0) {
            return;
        }
        intensity = Math.min(1.0, intensity);

        double time = reactor.getLevel().getGameTime() + partialTick;
        VertexConsumer consumer = buffers.getBuffer(RenderType.lightning());
        BlockPos pos = reactor.getBlockPos();
        // Heights are measured from the corner after the translate below, so the haze tops sit
        // just under the structure's top and the plates sit just above it.
        float stemY = reactor.clientHeight() - 0.05F;
        float plateY = reactor.clientHeight() + 0.02F;

        poseStack.pushPose();
        // Moves the origin from the controller to the structure corner, so the cell coordinates
        // below are plain offsets from the corner.
        poseStack.translate(corner.getX() - pos.getX(), corner.getY() - pos.getY(), corner.getZ() - pos.getZ());
        Matrix4f pose = poseStack.last().pose();
        // Slow pulse between 0.8 and 1.0 that is shared by the plates and the haze.
        double breathe = 0.9 + 0.1 * Math.sin(time * 0.3);
        int shown = 0;
        int minX = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (int index = 0; index < cells.length(); index++) {
            if (cells.charAt(index) != 'F') {
                continue;
            }
            // Cells are row-major: with width 3, index 7 gives x = 1, z = 2.
            int x = index % width;
            int z = index / width;
            minX = Math.min(minX, x);
            minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x);
            maxZ = Math.max(maxZ, z);
            shown++;
            // The x and z terms give each cell its own phase, so neighbouring plates flicker out
            // of step; flicker stays between about 0.67 and 1.0.
            double flicker = breathe * (0.92 + 0.08 * Math.sin(time * 0.35 + x * 1.7 + z * 2.3));
            // At intensity 1 and flicker 1 this reaches 255; the cap keeps the value inside the
            // single alpha byte.
            int alpha = (int) Math.min(255L, Math.round((60.0 + 195.0 * intensity) * flicker));
            int halo = (alpha << 24) | PLATE;
            // Glow plate on the surface above each fuel cell.
            quad(consumer, pose, halo,
                    x, plateY, z, x + 1, plateY, z, x + 1, plateY, z + 1, x, plateY, z + 1);
        }
        // The bounds are only meaningful once at least one fuel cell was seen; otherwise they
        // still hold the MAX and MIN starting values.
        if (shown > 0) {
            // At most 90, so the haze stays fainter than the plates.
            int stemAlpha = (int) Math.round((20.0 + 70.0 * intensity) * breathe);
            int glow = (stemAlpha << 24) | BLUE;
            // The outer box reaches 0.35 past the fuel rectangle on every side; the inner one sits
            // 0.35 inside it and 0.02 lower, so their faces never coincide.
            column(consumer, pose, minX - 0.35F, minZ - 0.35F, maxX + 1.35F, maxZ + 1.35F, stemY, glow);
            column(consumer, pose, minX + 0.35F, minZ + 0.35F, maxX + 0.65F, maxZ + 0.65F, stemY - 0.02F, glow);
        }
        poseStack.popPose();

        if (AutoTest.ENABLED && !reported) {
            reported = true;
            Criticality.LOG.info("[autotest] Cherenkov glow drawn over {} fuel columns at intensity {}", shown, intensity);
        }
    }

    /** An open-bottomed box (four walls and a top) from the floor up to the given height. */
    private static void column(VertexConsumer consumer, Matrix4f pose,
                               float minX, float minZ, float maxX, float maxZ, float height, int color) {
        // Every wall runs from y 0, the corner's level, up to height; no bottom face is emitted.
        quad(consumer, pose, color, minX, 0, minZ, maxX, 0, minZ, maxX, height, minZ, minX, height, minZ);
        quad(consumer, pose, color, maxX, 0, maxZ, minX, 0, maxZ, minX, height, maxZ, maxX, height, maxZ);
        quad(consumer, pose, color, minX, 0, maxZ, minX, 0, minZ, minX, height, minZ, minX, height, maxZ);
        quad(consumer, pose, color, maxX, 0, minZ, maxX, 0, maxZ, maxX, height, maxZ, maxX, height, minZ);
        quad(consumer, pose, color, minX, height, minZ, maxX, height, minZ, maxX, height, maxZ, minX, height, maxZ);
    }

    /** Emits a quad visible from either side. */
    private static void quad(VertexConsumer consumer, Matrix4f pose, int color,
                             float x1, float y1, float z1, float x2, float y2, float z2,
                             float x3, float y3, float z3, float x4, float y4, float z4) {
        // Four corners in one winding, then the same corners in reverse order (1, 4, 3, 2), so the
        // face shows whichever side culling keeps.
        Render.positionColor(consumer, pose, x1, y1, z1, color);
        Render.positionColor(consumer, pose, x2, y2, z2, color);
        Render.positionColor(consumer, pose, x3, y3, z3, color);
        Render.positionColor(consumer, pose, x4, y4, z4, color);
        Render.positionColor(consumer, pose, x1, y1, z1, color);
        Render.positionColor(consumer, pose, x4, y4, z4, color);
        Render.positionColor(consumer, pose, x3, y3, z3, color);
        Render.positionColor(consumer, pose, x2, y2, z2, color);
    }

    @Override
    public boolean shouldRenderOffScreen(ReactorControllerBlockEntity reactor) {
        // Keeps the glow drawn when the controller block is out of view, since the glow covers the
        // whole fuel region.
        return true;
    }

    public int getViewDistance() {
        return 96;
    }

    @Override
    public AABB getRenderBoundingBox(ReactorControllerBlockEntity reactor) {
        // Culling uses the block entity's own box, so that box must cover the fuel region or the
        // glow vanishes too early.
        return reactor.getRenderBoundingBox();
    }
}
