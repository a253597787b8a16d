// Stand-in for Minecraft's MultiBufferSource: buffers count vertices per render type and hand a MeshData to RenderType.draw on endBatch; nothing is drawn.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SequencedMap;

public interface MultiBufferSource {
    static BufferSource immediate(ByteBufferBuilder sharedBuffer) { return immediateWithBuffers(new LinkedHashMap<>(), sharedBuffer); }
    static BufferSource immediateWithBuffers(SequencedMap<RenderType, ByteBufferBuilder> fixedBuffers, ByteBufferBuilder sharedBuffer) {
        return new BufferSource(sharedBuffer, fixedBuffers);
    }

    VertexConsumer getBuffer(RenderType renderType);

    class BufferSource implements MultiBufferSource {
        protected final ByteBufferBuilder sharedBuffer;
        protected final SequencedMap<RenderType, ByteBufferBuilder> fixedBuffers;
        private final Map<RenderType, Counter> pending = new LinkedHashMap<>();

        protected BufferSource(ByteBufferBuilder sharedBuffer, SequencedMap<RenderType, ByteBufferBuilder> fixedBuffers) {
            this.sharedBuffer = sharedBuffer;
            this.fixedBuffers = fixedBuffers;
        }

        /**
         * Each render type keeps its own counter until endBatch; unlike Minecraft, asking for
         * another type does not end the batch of the last shared-buffer type, and sharedBuffer and
         * fixedBuffers are never written.
         */
        @Override public VertexConsumer getBuffer(RenderType renderType) { return pending.computeIfAbsent(renderType, type -> new Counter()); }
        public void endBatch() { for (RenderType type : new ArrayList<>(pending.keySet())) endBatch(type); }
        public void endBatch(RenderType type) {
            Counter counter = pending.remove(type);
            if (counter == null || counter.vertices == 0) return;
            int indices = type.mode() == VertexFormat.Mode.QUADS ? counter.vertices / 4 * 6 : counter.vertices;
            // The mesh holds a zero-filled buffer, so draw gets counts but no vertex data; for
            // example, 8 QUADS vertices give 8 / 4 * 6 = 12 indices.
            type.draw(new MeshData(ByteBuffer.allocate(counter.vertices * type.format().getVertexSize()),
                    new MeshData.DrawState(type.format(), counter.vertices, indices, type.mode(), VertexFormat.IndexType.INT)));
        }

        /** Counts vertices; every attribute is dropped. */
        private static final class Counter implements VertexConsumer {
            int vertices;
            @Override public VertexConsumer addVertex(float x, float y, float z) { vertices++; return this; }
            @Override public VertexConsumer setColor(int red, int green, int blue, int alpha) { return this; }
            @Override public VertexConsumer setUv(float u, float v) { return this; }
            @Override public VertexConsumer setUv1(int u, int v) { return this; }
            @Override public VertexConsumer setUv2(int u, int v) { return this; }
            @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
        }
    }
}
