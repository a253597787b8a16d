// Stand-in for Mojang's ByteBufferBuilder: an allocator that holds no native memory.
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder implements AutoCloseable {
    public ByteBufferBuilder(int capacity) {}
    public void clear() {}
    @Override public void close() {}
}
