// Stand-in for Minecraft's LongArrayTag: an NBT array of longs.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class LongArrayTag implements Tag {
    private long[] data;
    public LongArrayTag(long[] data) { this.data = data; }
    public LongArrayTag(java.util.List<Long> data) { this(data.stream().mapToLong(x -> x).toArray()); }
    public void write(DataOutput output) throws IOException { output.writeInt(data.length); for (long v : data) output.writeLong(v); }
    public byte getId() { return TAG_LONG_ARRAY; }
    public LongArrayTag copy() { return new LongArrayTag(data.clone()); }
    public long[] getAsLongArray() { return data; }
    public int size() { return data.length; }
    public boolean isEmpty() { return data.length == 0; }
    public LongTag get(int index) { return LongTag.valueOf(data[index]); }
    /**
     * Prints bare numbers, as [L;1,2]; Minecraft adds an L after each, as [L;1L,2L].
     */
    @Override public String toString() {
        StringBuilder b = new StringBuilder("[L;");
        for (int i = 0; i < data.length; i++) b.append(i == 0 ? "" : ",").append(data[i]);
        return b.append(']').toString();
    }
    @Override public boolean equals(Object o) { return o instanceof LongArrayTag t && Arrays.equals(data, t.data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
}
