// Stand-in for Minecraft's ByteArrayTag: an NBT array of bytes.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class ByteArrayTag implements Tag {
    private byte[] data;
    public ByteArrayTag(byte[] data) { this.data = data; }
    public void write(DataOutput output) throws IOException { output.writeInt(data.length); for (byte v : data) output.writeByte(v); }
    public byte getId() { return TAG_BYTE_ARRAY; }
    public ByteArrayTag copy() { return new ByteArrayTag(data.clone()); }
    public byte[] getAsByteArray() { return data; }
    public int size() { return data.length; }
    public boolean isEmpty() { return data.length == 0; }
    public ByteTag get(int index) { return ByteTag.valueOf(data[index]); }
    /**
     * Prints bare numbers, as [B;1,2]; Minecraft puts a B after each byte, as [B;1B,2B].
     */
    @Override public String toString() {
        StringBuilder b = new StringBuilder("[B;");
        for (int i = 0; i < data.length; i++) b.append(i == 0 ? "" : ",").append(data[i]);
        return b.append(']').toString();
    }
    @Override public boolean equals(Object o) { return o instanceof ByteArrayTag t && Arrays.equals(data, t.data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
}
