// Stand-in for Minecraft's Screen: init sets size and fields, widgets are kept in renderables/children; draws nothing itself.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.AbstractContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class Screen extends AbstractContainerEventHandler implements Renderable {
    protected final Component title;
    private final List<GuiEventListener> children = new ArrayList<>();
    /** Every renderable widget, in the order added (a test can find a button here). */
    public final List<Renderable> renderables = new ArrayList<>();
    @Nullable protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private boolean initialized;

    protected Screen(Component title) { this.title = title; }

    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        if (!initialized) { init(); setInitialFocus(); } else repositionElements();
        initialized = true;
    }
    protected void init() {}
    public void resize(Minecraft minecraft, int width, int height) { this.width = width; this.height = height; repositionElements(); }
    protected void repositionElements() { rebuildWidgets(); }
    protected void rebuildWidgets() { clearWidgets(); clearFocus(); init(); setInitialFocus(); }
    protected void setInitialFocus() {}
    protected void setInitialFocus(GuiEventListener listener) { setFocused(listener); }
    public void clearFocus() { setFocused(null); }

    protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T widget) { renderables.add(widget); children.add(widget); return widget; }
    protected void clearWidgets() { renderables.clear(); children.clear(); }
    @Override public List<? extends GuiEventListener> children() { return children; }

    @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        for (Renderable renderable : List.copyOf(renderables)) renderable.render(graphics, mouseX, mouseY, partialTick);
    }
    /**
     * Draws nothing, unlike Minecraft, which draws a backdrop behind the screen.
     */
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}

    @Override public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Only the close key is handled before the key goes to the focused child; Minecraft's
        // screen also moves focus with Tab and the arrow keys.
        if (keyCode == 256 && shouldCloseOnEsc()) { onClose(); return true; }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
    public boolean shouldCloseOnEsc() { return true; }
    public void onClose() { if (minecraft != null) minecraft.setScreen(null); }
    public void tick() {}
    public void added() {}
    public void removed() {}
    public boolean isPauseScreen() { return true; }

    /**
     * Always false here; Minecraft reports whether a Control key (Command on macOS) is held.
     */
    public static boolean hasControlDown() { return false; }
}
