// Stand-in for Minecraft's EditBox: keeps its text with max length, filter, responder, cursor and selection; typing edits it.
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean isEditable = true;
    private int cursorPos;
    private int highlightPos;
    @Nullable private Consumer<String> responder;
    private Predicate<String> filter = Objects::nonNull;
    private BiFunction<String, Integer, FormattedCharSequence> formatter = (text, position) -> FormattedCharSequence.forward(text, Style.EMPTY);
    @Nullable private Component hint;

    public EditBox(Font font, int width, int height, Component message) { this(font, 0, 0, width, height, message); }
    public EditBox(Font font, int x, int y, int width, int height, Component message) { this(font, x, y, width, height, null, message); }
    public EditBox(Font font, int x, int y, int width, int height, @Nullable EditBox previous, Component message) {
        super(x, y, width, height, message);
        this.font = font;
        if (previous != null) setValue(previous.getValue());
    }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }
    public void setFormatter(BiFunction<String, Integer, FormattedCharSequence> formatter) { this.formatter = formatter; }
    public void setFilter(Predicate<String> filter) { this.filter = filter; }
    public void setHint(Component hint) { this.hint = hint; }
    public void setEditable(boolean editable) { this.isEditable = editable; }
    public boolean isEditable() { return isEditable; }
    public String getValue() { return value; }

    public void setValue(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        moveCursorToEnd(false);
        setHighlightPos(cursorPos);
        onValueChange(value);
    }
    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) { value = value.substring(0, length); onValueChange(value); }
    }
    private void onValueChange(String text) { if (responder != null) responder.accept(text); }

    public void insertText(String text) {
        int start = Math.min(cursorPos, highlightPos), end = Math.max(cursorPos, highlightPos);
        int room = maxLength - value.length() + (end - start);
        // Text is not passed through Minecraft's character filter first, so characters that
        // Minecraft would strip are inserted as given.
        String inserted = text.length() > room ? text.substring(0, Math.max(0, room)) : text;
        String next = new StringBuilder(value).replace(start, end, inserted).toString();
        if (!filter.test(next)) return;
        value = next;
        setCursorPosition(start + inserted.length());
        setHighlightPos(cursorPos);
        onValueChange(value);
    }
    public void deleteChars(int count) {
        if (value.isEmpty()) return;
        if (highlightPos != cursorPos) { insertText(""); return; }
        // Moves by count chars, not by code points as Minecraft does, so a surrogate pair can be
        // split.
        int target = Math.max(0, Math.min(value.length(), cursorPos + count));
        int start = Math.min(target, cursorPos), end = Math.max(target, cursorPos);
        if (start == end) return;
        String next = new StringBuilder(value).delete(start, end).toString();
        if (!filter.test(next)) return;
        value = next;
        moveCursorTo(start, false);
        onValueChange(value);
    }

    public void moveCursorTo(int position, boolean extendSelection) { setCursorPosition(position); if (!extendSelection) setHighlightPos(cursorPos); }
    public void moveCursorToStart(boolean extendSelection) { moveCursorTo(0, extendSelection); }
    public void moveCursorToEnd(boolean extendSelection) { moveCursorTo(value.length(), extendSelection); }
    public void setCursorPosition(int position) { cursorPos = Math.max(0, Math.min(value.length(), position)); }
    public void setHighlightPos(int position) { highlightPos = Math.max(0, Math.min(value.length(), position)); }
    public boolean canConsumeInput() { return visible && isFocused() && isEditable; }

    @Override public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        // Only these six keys are handled; Minecraft's version also handles select-all, copy, cut,
        // paste, Shift selection and word jumps.
        switch (keyCode) {
            case 259 -> { if (isEditable) deleteChars(-1); return true; }
            case 261 -> { if (isEditable) deleteChars(1); return true; }
            case 262 -> { moveCursorTo(cursorPos + 1, false); return true; }
            case 263 -> { moveCursorTo(cursorPos - 1, false); return true; }
            case 268 -> { moveCursorToStart(false); return true; }
            case 269 -> { moveCursorToEnd(false); return true; }
            default -> { return false; }
        }
    }
    @Override public boolean charTyped(char codePoint, int modifiers) {
        // The section sign is accepted here, while Minecraft's allowed-character check rejects it.
        if (!canConsumeInput() || codePoint < 32 || codePoint == 127) return false;
        if (isEditable) insertText(Character.toString(codePoint));
        return true;
    }
    /**
     * Always puts the cursor at the end; Minecraft places it at the clicked character.
     */
    @Override public void onClick(double mouseX, double mouseY) { moveCursorToEnd(false); }
    @Override protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}
}
