// Stand-in for Mojang's MeshData: a finished batch's buffers and draw state, no native memory.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import javax.annotation.Nullable;

public class MeshData implements AutoCloseable {
    private final ByteBuffer vertexBuffer;
    private final DrawState drawState;

    public MeshData(ByteBuffer vertexBuffer, DrawState drawState) { this.vertexBuffer = vertexBuffer; this.drawState = drawState; }
    public ByteBuffer vertexBuffer() { return vertexBuffer; }
    /**
     * Always null here; Minecraft's MeshData returns an index buffer when it has one.
     */
    @Nullable public ByteBuffer indexBuffer() { return null; }
    public DrawState drawState() { return drawState; }
    @Override public void close() {}

    public record DrawState(VertexFormat format, int vertexCount, int indexCount, VertexFormat.Mode mode, VertexFormat.IndexType indexType) {}
}
