package dev.criticality.platform;

import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Matrix4f;

/** Vertex writing, in the one form this game version's vertex builder takes. */
public final class Render {
    private Render() {}

    /** One position-and-colour vertex at {@code (x, y, z)} under {@code pose}, coloured {@code argb}. */
    public static void positionColor(VertexConsumer consumer, Matrix4f pose, float x, float y, float z, int argb) {
        // The colour goes in as one packed ARGB int, so its channels need no splitting.
        consumer.addVertex(pose, x, y, z).setColor(argb);
    }
}
