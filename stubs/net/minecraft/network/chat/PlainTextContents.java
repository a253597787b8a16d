// Stand-in for Minecraft's PlainTextContents: literal component text.
package net.minecraft.network.chat;

public interface PlainTextContents extends ComponentContents {
    PlainTextContents EMPTY = new LiteralContents("");
    String text();
    static PlainTextContents create(String text) { return text.isEmpty() ? EMPTY : new LiteralContents(text); }
    @Override default String asString() { return text(); }
    record LiteralContents(String text) implements PlainTextContents {}
}
