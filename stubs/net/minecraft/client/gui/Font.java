// Stand-in for Minecraft's Font: fixed 6-pixel glyphs for widths and wrapping; drawing does nothing.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;

public class Font {
    public static final int GLYPH_WIDTH = 6;
    public final int lineHeight = 9;

    public int width(@Nullable String text) { return text == null ? 0 : text.codePointCount(0, text.length()) * GLYPH_WIDTH; }
    public int width(FormattedText text) { return width(text.getString()); }
    public int width(FormattedCharSequence text) {
        int[] count = {0};
        text.accept((position, style, codePoint) -> { count[0]++; return true; });
        return count[0] * GLYPH_WIDTH;
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        // Keeps maxWidth / 6 code points, rounded down, so a width of 20 keeps the first 3; the
        // game's Font sums each glyph's own width instead.
        int end = Math.min(text.length(), text.offsetByCodePoints(0, Math.min(text.codePointCount(0, text.length()), Math.max(0, maxWidth / GLYPH_WIDTH))));
        return text.substring(0, end);
    }

    /** Greedy word wrap of the plain text, one sequence per line. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        // Every line gets Style.EMPTY, so styles in the text are lost; the game's split keeps each
        // span's style on the wrapped lines.
        List<FormattedCharSequence> lines = new ArrayList<>();
        int perLine = Math.max(1, maxWidth / GLYPH_WIDTH);
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                if (line.length() > 0 && line.length() + 1 + word.length() > perLine) { lines.add(FormattedCharSequence.forward(line.toString(), Style.EMPTY)); line.setLength(0); }
                while (word.length() > perLine) { lines.add(FormattedCharSequence.forward(word.substring(0, perLine), Style.EMPTY)); word = word.substring(perLine); }
                if (line.length() > 0) line.append(' ');
                line.append(word);
            }
            lines.add(FormattedCharSequence.forward(line.toString(), Style.EMPTY));
        }
        return lines;
    }

    public int drawInBatch(String text, float x, float y, int color, boolean dropShadow, Matrix4f pose, MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight) { return (int) x + width(text); }
    public int drawInBatch(Component text, float x, float y, int color, boolean dropShadow, Matrix4f pose, MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight) { return (int) x + width(text); }
    public int drawInBatch(FormattedCharSequence text, float x, float y, int color, boolean dropShadow, Matrix4f pose, MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight) { return (int) x + width(text); }

    public enum DisplayMode { NORMAL, SEE_THROUGH, POLYGON_OFFSET }
}
