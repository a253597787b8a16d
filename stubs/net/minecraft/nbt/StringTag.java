// Stand-in for Minecraft's StringTag: an NBT string value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class StringTag implements Tag {
    private final String data;
    private StringTag(String data) { this.data = java.util.Objects.requireNonNull(data); }
    /**
     * A new tag is created even for an empty string, which the public StringTag maps to one shared
     * instance.
     */
    public static StringTag valueOf(String data) { return new StringTag(data); }
    public void write(DataOutput output) throws IOException { output.writeUTF(data); }
    public byte getId() { return TAG_STRING; }
    public StringTag copy() { return this; }
    @Override public String getAsString() { return data; }
    @Override public String toString() { return quoteAndEscape(data); }
    public static String quoteAndEscape(String s) { return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""; }
    @Override public boolean equals(Object o) { return o instanceof StringTag t && data.equals(t.data); }
    @Override public int hashCode() { return data.hashCode(); }
}
