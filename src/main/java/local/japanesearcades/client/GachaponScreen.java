/*
 * Client screen for a gachapon container menu: it draws its own flat panel and slot frames, labels
 * the price, rewards and collected areas, and offers a dispense-amount box and a masked
 * new-password box, each with a save button. Both buttons and Enter go through save, which checks
 * the input locally and sends the container id, amount and password to the server in one settings
 * payload. Each tick the screen re-reads the menu's password permission and dispense amount. The
 * status line shows a local validation code until the next edit, then falls back to the status the
 * menu reports.
 */
package local.japanesearcades.client;

import local.japanesearcades.GachaponMenu;
import local.japanesearcades.GachaponNetwork;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

public final class GachaponScreen extends AbstractContainerScreen<GachaponMenu> {
    /**
     * Text colour for the title, labels and inventory caption; package-private so other screens in
     * this package can share it.
     */
    static final int INK = 0x243B69;
    private EditBox amount;
    private EditBox password;
    private Button saveAmount;
    private Button savePassword;
    /**
     * Set by the first user edit of the amount box; from then on containerTick stops overwriting
     * the box with the menu's amount.
     */
    private boolean amountEdited;
    /**
     * True only while containerTick writes the box itself, so the responder does not count that
     * write as a user edit.
     */
    private boolean syncingAmount;
    /**
     * Status code set by local validation in save; zero means none, and renderLabels then shows
     * the menu's status instead.
     */
    private int localStatus;

    public GachaponScreen(GachaponMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = 230;
        imageHeight = 233;
        inventoryLabelX = 35;
        inventoryLabelY = 140;
    }

    @Override
    protected void init() {
        // Captured before the boxes are rebuilt so a repeated init keeps what the player typed; on
        // the first run the amount is seeded from the menu and the password starts blank.
        String oldAmount = amount == null ? Integer.toString(menu.getDispenseAmount()) : amount.getValue();
        String oldPassword = password == null ? "" : password.getValue();
        super.init();
        amount = new EditBox(font, leftPos + 13, topPos + 104, 34, 18, Component.translatable("gachapon.gui.dispense"));
        amount.setMaxLength(2);
        // Digits only; with the two-character limit the box can hold at most 99, and the 1 to 64
        // range is enforced later in save.
        amount.setFilter(value -> value.isEmpty() || value.chars().allMatch(Character::isDigit));
        amount.setValue(oldAmount);
        // Any change clears the local status so the menu's status can show again.
        amount.setResponder(value -> {
            if (!syncingAmount) {
                amountEdited = true;
            }

            localStatus = 0;
        });
        addRenderableWidget(amount);
        saveAmount = addRenderableWidget(Button.builder(Component.translatable("gachapon.gui.save"), button -> save(false))
                .bounds(leftPos + 51, topPos + 103, 44, 20)
                .build());
        password = new EditBox(font, leftPos + 106, topPos + 104, 69, 18, Component.translatable("gachapon.gui.new_password"));
        password.setMaxLength(32);
        // Every character is drawn as an asterisk, so the box shows only the password's length.
        password.setFormatter((text, position) -> FormattedCharSequence.forward("*".repeat(text.length()), Style.EMPTY));
        password.setValue(oldPassword);
        password.setResponder(value -> localStatus = 0);
        addRenderableWidget(password);
        savePassword = addRenderableWidget(Button.builder(Component.translatable("gachapon.gui.set"), button -> save(true))
                .bounds(leftPos + 179, topPos + 103, 39, 20)
                .build());
        // Called after the widgets exist, since it sets visibility on the password box and its
        // button.
        updatePasswordPermission();
    }

    private void updatePasswordPermission() {
        password.visible = menu.canChangePassword();
        savePassword.visible = menu.canChangePassword();
    }

    /**
     * Validates in order: the amount must parse and lie in 1 to 64, else status 7; a password
     * change also needs 4 to 32 characters, else status 3. An amount-only save sends an empty
     * password.
     */
    private void save(boolean changingPassword) {
        int value;
        try {
            value = Integer.parseInt(amount.getValue());
        } catch (NumberFormatException exception) {
            localStatus = 7;
            return;
        }
        // For example an empty box throws on parse and "0" or "65" fail this range test, all
        // giving status 7, while "12" passes.
        if (value < 1 || value > 64) {
            localStatus = 7;
            return;
        }
        String nextPassword = changingPassword ? password.getValue() : "";
        if (changingPassword && (nextPassword.length() < 4 || nextPassword.length() > 32)) {
            localStatus = 3;
            return;
        }
        // On success the local status is cleared so the reply status from the menu becomes
        // visible.
        PacketDistributor.sendToServer(new GachaponNetwork.SettingsPayload(menu.containerId, value, nextPassword));
        localStatus = 0;
        if (changingPassword) {
            // The password box is emptied after sending so the typed password is not kept on
            // screen.
            password.setValue("");
        }
        // Dropping focus lets keys such as the inventory key reach the screen again.
        setFocused(null);
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        updatePasswordPermission();
        // Follows the menu's amount only while the player has never edited the box and it is not
        // focused, so server updates never replace input in progress.
        if (!amountEdited && !amount.isFocused() && !amount.getValue().equals(Integer.toString(menu.getDispenseAmount()))) {
            syncingAmount = true;
            amount.setValue(Integer.toString(menu.getDispenseAmount()));
            syncingAmount = false;
        }
        // Amount save needs some text; password set needs at least four characters, matching the
        // minimum checked in save.
        saveAmount.active = !amount.getValue().isEmpty();
        savePassword.active = password.getValue().length() >= 4;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Escape and Tab reach the screen, so closing and focus cycling work even while a box is
        // focused.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE || keyCode == GLFW.GLFW_KEY_TAB) {
            return super.keyPressed(keyCode, scanCode, modifiers);
        }
        // On Enter or keypad Enter the focused box decides whether this is a password change or
        // only an amount save.
        if ((amount.isFocused() || password.isFocused()) && (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER)) {
            save(password.isFocused());
            return true;
        }
        if (amount.isFocused() && amount.keyPressed(keyCode, scanCode, modifiers)) {
            return true;
        }
        if (password.isFocused() && password.keyPressed(keyCode, scanCode, modifiers)) {
            return true;
        }
        // Unhandled keys are swallowed while a box is focused, so typing a letter bound to a
        // screen action does not trigger it.
        return (amount.isFocused() || password.isFocused()) ? false : super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        panel(graphics, leftPos, topPos, imageWidth, imageHeight);
        // One-pixel separator between the top info area and the settings row.
        graphics.fill(leftPos + 9, topPos + 89, leftPos + imageWidth - 9, topPos + 90, 0xFFD2D7E0);
        // Slot positions come from the menu and are relative to the panel, so leftPos and topPos
        // are added.
        menu.slots.forEach(slot -> slot(graphics, leftPos + slot.x, topPos + slot.y));
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(font, title, 11, 9, INK, false);
        label(graphics, "price", 12, 24);
        label(graphics, "rewards", 81, 24);
        label(graphics, "collected", 157, 24);
        graphics.drawWordWrap(font, Component.translatable("gachapon.gui.price_hint"), 11, 56, 60, 0x667085);
        label(graphics, "dispense", 13, 94);
        if (menu.canChangePassword()) {
            label(graphics, "new_password", 106, 94);
        } else {
            graphics.drawWordWrap(font, Component.translatable("gachapon.gui.owner_password"), 105, 98, 114, 0x667085);
        }

        // A local validation code takes precedence over the menu's status.
        int status = localStatus != 0 ? localStatus : menu.getStatus();
        if (status != 0) {
            // Codes 4 and 5 are drawn in one colour and every other non-zero code in another.
            graphics.drawString(font, statusMessage(status), 12, 128,
                status == 4 || status == 5 ? 0x287444 : 0xAD303C, false);
        }

        graphics.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, INK, false);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
    }

    private void label(GuiGraphics graphics, String key, int x, int y) {
        graphics.drawString(font, Component.translatable("gachapon.gui." + key), x, y, INK, false);
    }

    /**
     * Maps a numeric code to a translation key, so each code needs a matching gachapon.gui.status
     * entry.
     */
    static Component statusMessage(int status) {
        return Component.translatable("gachapon.gui.status." + status);
    }

    /**
     * Draws a one-pixel border just outside the given box, the body, a header strip 20 pixels tall
     * and a one-pixel line under it.
     */
    static void panel(GuiGraphics graphics, int x, int y, int width, int height) {
        graphics.fill(x - 1, y - 1, x + width + 1, y + height + 1, 0xFF172C50);
        graphics.fill(x, y, x + width, y + height, 0xFFEBEDF2);
        graphics.fill(x + 1, y + 1, x + width - 1, y + 20, 0xFFF8F9FC);
        graphics.fill(x + 1, y + 20, x + width - 1, y + 21, 0xFFD4B83E);
    }

    /**
     * The x, y point is the 16 by 16 item area; the frame starts one pixel above and left, and a
     * lighter strip shows along its right and bottom edges.
     */
    static void slot(GuiGraphics graphics, int x, int y) {
        graphics.fill(x - 1, y - 1, x + 17, y + 17, 0xFF8692A6);
        graphics.fill(x, y, x + 17, y + 17, 0xFFFFFFFF);
        graphics.fill(x, y, x + 16, y + 16, 0xFFC4CBD7);
    }
}
