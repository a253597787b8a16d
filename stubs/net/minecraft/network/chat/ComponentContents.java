// Stand-in for Minecraft's ComponentContents: what a component holds before its siblings (literal text, translation).
package net.minecraft.network.chat;

public interface ComponentContents {
    default String asString() { return ""; }
}
