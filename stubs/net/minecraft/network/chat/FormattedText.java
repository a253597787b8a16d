// Stand-in for Minecraft's FormattedText: text that can be read as a plain string.
package net.minecraft.network.chat;

public interface FormattedText {
    FormattedText EMPTY = () -> "";
    String getString();
    static FormattedText of(String text) { return () -> text; }
    /**
     * The style is dropped here; Minecraft keeps it for styled visits.
     */
    static FormattedText of(String text, Style style) { return () -> text; }
}
