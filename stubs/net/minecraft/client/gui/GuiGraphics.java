// Stand-in for Minecraft's GuiGraphics: keeps a PoseStack and the GUI size; draws nothing.
package net.minecraft.client.gui;

import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import com.mojang.blaze3d.vertex.PoseStack;

public class GuiGraphics {
    private final Minecraft minecraft;
    private final MultiBufferSource.BufferSource bufferSource;
    private final PoseStack pose = new PoseStack();

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) { this.minecraft = minecraft; this.bufferSource = bufferSource; }

    public int guiWidth() { return minecraft.guiWidth; }
    public int guiHeight() { return minecraft.guiHeight; }
    public PoseStack pose() { return pose; }
    public MultiBufferSource.BufferSource bufferSource() { return bufferSource; }
    /**
     * Does nothing here; in Minecraft, flush draws the batched buffers.
     */
    public void flush() {}

    /**
     * The fill and outline methods draw nothing in this stub, unlike Minecraft, which paints the
     * rectangle.
     */
    public void fill(int minX, int minY, int maxX, int maxY, int color) {}
    public void fill(int minX, int minY, int maxX, int maxY, int z, int color) {}
    public void renderOutline(int x, int y, int width, int height, int color) {}

    public int drawString(Font font, @Nullable String text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }
    /**
     * Only returns x plus the text width and draws nothing; the other text, item and tooltip
     * methods here are empty too, while Minecraft's render.
     */
    public int drawString(Font font, @Nullable String text, int x, int y, int color, boolean dropShadow) { return x + font.width(text); }
    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }
    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) { return x + font.width(text); }
    public int drawString(Font font, Component text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }
    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) { return x + font.width(text); }
    public void drawCenteredString(Font font, String text, int x, int y, int color) {}
    public void drawCenteredString(Font font, Component text, int x, int y, int color) {}
    public void drawCenteredString(Font font, FormattedCharSequence text, int x, int y, int color) {}
    public void drawWordWrap(Font font, FormattedText text, int x, int y, int lineWidth, int color) {}

    public void renderItem(ItemStack stack, int x, int y) {}
    public void renderItem(ItemStack stack, int x, int y, int seed) {}
    public void renderTooltip(Font font, ItemStack stack, int mouseX, int mouseY) {}
    public void renderTooltip(Font font, Component text, int mouseX, int mouseY) {}
    public void renderTooltip(Font font, List<? extends FormattedCharSequence> lines, int mouseX, int mouseY) {}
    public void renderComponentTooltip(Font font, List<Component> lines, int mouseX, int mouseY) {}
}
