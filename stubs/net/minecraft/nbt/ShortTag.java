// Stand-in for Minecraft's ShortTag: an NBT short value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ShortTag extends NumericTag {
    private final short data;
    ShortTag(short data) { this.data = data; }
    /**
     * A new tag is created on every call, while the public ShortTag caches small values.
     */
    public static ShortTag valueOf(short data) { return new ShortTag(data); }
    public void write(DataOutput output) throws IOException { output.writeShort(data); }
    public byte getId() { return TAG_SHORT; }
    public ShortTag copy() { return this; }
    public Number getAsNumber() { return data; }
    @Override public String toString() { return data + "s"; }
}
