// Stand-in for Minecraft's MultiBufferSource (no rendering here): buffers by render type that count the vertices written.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    /** Batches open per render type until ended; nothing is drawn, the vertices are only counted. */
    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, Batch> open = new LinkedHashMap<>();
        private int ended;

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return open.computeIfAbsent(type, t -> new Batch());
        }

        public void endBatch(RenderType type) {
            Batch batch = open.remove(type);
            if (batch != null) {
                ended += batch.vertices;
            }
        }

        public void endBatch() {
            open.values().forEach(batch -> ended += batch.vertices);
            open.clear();
        }

        /** Vertices in batches already ended. */
        public int endedVertices() {
            return ended;
        }
    }

    /** A buffer that takes vertices and keeps only their number. */
    final class Batch implements VertexConsumer {
        private int vertices;

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            vertices++;
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            return this;
        }
    }
}
