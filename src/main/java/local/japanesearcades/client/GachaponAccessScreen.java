/*
 * Password screen for a gachapon machine, shown either in setup mode (password plus confirmation,
 * taller panel) or in unlock mode, as the menu decides. Input is checked locally for a length of 4
 * to 32 and, in setup, for a matching confirmation before a PasswordPayload carrying the container
 * id is sent to the server. A 10-tick cooldown, counted down in containerTick, blocks repeated
 * sends. The status shown is localStatus when it is non-zero, otherwise the menu's status, and any
 * edit clears the local code.
 */
package local.japanesearcades.client;

import local.japanesearcades.GachaponAccessMenu;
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

public final class GachaponAccessScreen extends AbstractContainerScreen<GachaponAccessMenu> {

    private EditBox password;
    private EditBox confirmation;
    private Button submit;
    /**
     * Local error code that takes the place of the menu's status; 0 means none.
     * GachaponScreen.statusMessage turns the code into text.
     */
    private int localStatus;
    /**
     * Ticks left before another send is allowed; set to 10 on each send and reduced by one per
     * container tick.
     */
    private int sendCooldown;

    public GachaponAccessScreen(GachaponAccessMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = 244;
        imageHeight = menu.isSetup() ? 210 : 174;
    }

    @Override
    protected void init() {
        // init runs again with a fresh widget list when the screen is resized, so the old fields'
        // text is saved here and restored into the new fields; on the first call the fields are
        // null and "" is used.
        String oldPassword = password == null ? "" : password.getValue();
        String oldConfirmation = confirmation == null ? "" : confirmation.getValue();
        // super.init computes leftPos and topPos, which every widget position below depends on.
        super.init();
        password = passwordField(topPos + 76, "password");
        password.setValue(oldPassword);
        if (menu.isSetup()) {
            confirmation = passwordField(topPos + 113, "confirm_password");
            confirmation.setValue(oldConfirmation);
        }
        submit = addRenderableWidget(Button.builder(Component.translatable(menu.isSetup()
                        ? "gachapon.gui.create_password" // i18n: key
                        : "gachapon.gui.unlock"), button -> submitPassword())
                .bounds(leftPos + 16, topPos + (menu.isSetup() ? 148 : 112),
                        imageWidth - 32, 20).build());
        setInitialFocus(password);
    }

    /**
     * Field limited to 32 characters whose display shows one asterisk per character, so the typed
     * text is never drawn. Each edit resets localStatus, so a stale local error disappears as soon
     * as the user types.
     */
    private EditBox passwordField(int y, String key) {
        EditBox field = new EditBox(font, leftPos + 16, y, imageWidth - 32, 20,
                Component.translatable("gachapon.gui." + key)); // i18n: keys
        field.setMaxLength(32);
        field.setFormatter((text, ignored) ->
                FormattedCharSequence.forward(
                        "*".repeat(text.length()), Style.EMPTY));
        field.setResponder(ignored -> localStatus = 0);
        return addRenderableWidget(field);
    }

    private void submitPassword() {
        // Ignored while the cooldown runs, whether triggered by the button or by Enter.
        if (sendCooldown > 0) return;
        String value = password.getValue();
        // Code 3 is the local error for a bad length and code 8 for a mismatched confirmation; 32
        // is also the field's limit.
        if (value.length() < 4 || value.length() > 32) {
            localStatus = 3;
            return;
        }
        if (menu.isSetup() && !value.equals(confirmation.getValue())) {
            localStatus = 8;
            return;
        }
        PacketDistributor.sendToServer(new GachaponNetwork.PasswordPayload(
                menu.containerId, value));
        // Clearing the local code lets the status that comes back through the menu show.
        sendCooldown = 10;
        localStatus = 0;
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        if (sendCooldown > 0) sendCooldown--;
        // The button is enabled only with no cooldown and at least 4 characters typed.
        submit.active = sendCooldown == 0 && password.getValue().length() >= 4;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Escape and Tab go to the normal handling so the screen can still close and focus can
        // move between fields.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE || keyCode == GLFW.GLFW_KEY_TAB) {
            return super.keyPressed(keyCode, scanCode, modifiers);
        }
        // Enter submits from anywhere on the screen and runs the same checks as the button.
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            submitPassword();
            return true;
        }
        // A focused field gets the key first. If it does not consume the key, returning false
        // below keeps keys such as the inventory key from closing the screen while the user is
        // typing.
        if ((password.isFocused() && password.keyPressed(keyCode, scanCode, modifiers))
                || (confirmation != null && confirmation.isFocused()
                && confirmation.keyPressed(keyCode, scanCode, modifiers))) {
            return true;
        }
        if (password.isFocused() || confirmation != null && confirmation.isFocused()) return false;
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // Uses the same panel drawing as GachaponScreen.
        GachaponScreen.panel(graphics, leftPos, topPos, imageWidth, imageHeight);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(font, Component.translatable(menu.isSetup()
                ? "gachapon.gui.setup_title"
                : "gachapon.gui.access_title"), 12, 9, GachaponScreen.INK, false); // i18n: keys
        graphics.drawWordWrap(font, Component.translatable(menu.isSetup()
                        ? "gachapon.gui.setup_hint"
                        : "gachapon.gui.access_hint"), 16, 31, imageWidth - 32,
                0x526079); // i18n: keys
        graphics.drawString(font, Component.translatable("gachapon.gui.password"),
                16, 65, GachaponScreen.INK, false); // i18n: key
        if (menu.isSetup()) {
            graphics.drawString(font, Component.translatable("gachapon.gui.confirm_password"),
                    16, 102, GachaponScreen.INK, false); // i18n: key
        }
        // A local error takes precedence; when both codes are 0, no message is drawn.
        int status = localStatus == 0 ? menu.getStatus() : localStatus;
        if (status != 0) {
            // The message sits below the button: at y 178 in setup mode (button at 148) and at y
            // 142 in unlock mode (button at 112).
            graphics.drawWordWrap(font, GachaponScreen.statusMessage(status), 16,
                    menu.isSetup() ? 178 : 142, imageWidth - 32, 0xAD303C);
        }
    }
}
