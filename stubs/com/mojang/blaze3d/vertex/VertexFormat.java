// Stand-in for Mojang's VertexFormat: a named format with its vertex size; Mode and IndexType as in the game.
package com.mojang.blaze3d.vertex;

/**
 * Holds only a name and a size; Minecraft's format is built from a list of vertex elements.
 */
public class VertexFormat {
    private final String name;
    private final int vertexSize;

    public VertexFormat(String name, int vertexSize) { this.name = name; this.vertexSize = vertexSize; }
    public int getVertexSize() { return vertexSize; }
    @Override public String toString() { return name; }

    public enum Mode {
        LINES(2, 2, 2), LINE_STRIP(2, 2, 1), DEBUG_LINES(2, 2, 2), DEBUG_LINE_STRIP(2, 2, 1),
        TRIANGLES(3, 3, 3), TRIANGLE_STRIP(3, 3, 1), TRIANGLE_FAN(3, 3, 1), QUADS(4, 4, 4);
        public final int primitiveLength, primitiveStride, indexCount;
        Mode(int primitiveLength, int indexCount, int primitiveStride) {
            this.primitiveLength = primitiveLength; this.indexCount = indexCount; this.primitiveStride = primitiveStride;
        }
    }

    public enum IndexType {
        SHORT(2), INT(4);
        public final int bytes;
        IndexType(int bytes) { this.bytes = bytes; }
    }
}
