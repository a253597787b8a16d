/*
 * Draws the figure shelf's container screen entirely from filled rectangles: a dark border, a
 * light body, a teal top strip, a panel behind the shelf slots, a brown ledge under each menu row
 * and an inset frame under every slot. The labels depend on the menu's row count. render adds the
 * hover tooltip after the normal screen drawing.
 */
package local.japanesearcades.client;

import local.japanesearcades.FigureShelfMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

public final class FigureShelfScreen extends AbstractContainerScreen<FigureShelfMenu> {

    public FigureShelfScreen(FigureShelfMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = 176;
        imageHeight = 166;
        // The player inventory label sits at y 74, just below the shelf panel, which ends at y 69.
        inventoryLabelY = 74;
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int left = leftPos;
        int top = topPos;
        graphics.fill(left, top, left + imageWidth, top + imageHeight, 0xFF3C3630);
        graphics.fill(left + 2, top + 2, left + imageWidth - 2, top + imageHeight - 2,
                0xFFF1EDE4);
        graphics.fill(left + 2, top + 2, left + imageWidth - 2, top + 5, 0xFF287B7B);
        graphics.fill(left + 6, top + 24, left + 170, top + 69, 0xFFE1DBCE);
        // One ledge per menu row, spaced 18 pixels apart starting from y 30 and drawn 16 to 18
        // pixels below each row's top; row 1's ledge spans y 64 to 66.
        for (int row = 0; row < menu.rows(); row++) {
            int y = top + 30 + row * 18;
            graphics.fill(left + 51, y + 16, left + 125, y + 18, 0xFF806447);
        }
        // Three overlapping fills per slot: an 18-pixel dark frame, then a white 17-pixel square,
        // then a grey 16-pixel square, leaving a one-pixel white edge on the right and bottom.
        for (Slot slot : menu.slots) {
            int x = left + slot.x;
            int y = top + slot.y;
            graphics.fill(x - 1, y - 1, x + 17, y + 17, 0xFF71685D);
            graphics.fill(x, y, x + 17, y + 17, 0xFFFFFFFF);
            graphics.fill(x, y, x + 16, y + 16, 0xFFBEB9AD);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(font, title, 8, 10, 0x3C3630, false);
        // Two-row shelves label each row beside its slots; otherwise a single display label and a
        // centred hint are shown.
        if (menu.rows() == 2) {
            graphics.drawString(font, Component.translatable("shelf.gui.upper"), 12, 34,
                    0x675A49, false);
            graphics.drawString(font, Component.translatable("shelf.gui.lower"), 12, 52,
                    0x675A49, false);
        } else {
            graphics.drawString(font, Component.translatable("shelf.gui.display"), 10, 34,
                    0x675A49, false);
            graphics.drawCenteredString(font, Component.translatable("shelf.gui.hint"), 88,
                    55, 0x675A49);
        }
        graphics.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY,
                0x3C3630, false);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The tooltip is drawn after super.render so it lies on top of the slots and items.
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
    }
}
