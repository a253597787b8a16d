/*
 * Password prompt for a claw machine, used both to create a password (setup mode, with a
 * confirmation field and a taller panel) and to unlock with an existing one. Input is checked
 * locally for length and confirmation match before a PasswordPayload is sent with the menu's
 * container id. A ten-tick cooldown then blocks repeat sends. A locally set status code overrides
 * the menu's synced status until the user types again, and both map to text through
 * ClawMachineOperatorScreen.statusMessage.
 */
package local.japanesearcades.client;

import local.japanesearcades.ClawMachineAccessMenu;
import local.japanesearcades.ClawMachineNetwork;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ClawMachineAccessScreen extends AbstractContainerScreen<ClawMachineAccessMenu> {
    private EditBox password, confirmation;
    private Button submit;
    /**
     * localStatus 0 means no local error, so the menu's own status is shown; sendCooldown counts
     * down once per container tick.
     */
    private int localStatus, sendCooldown;

    public ClawMachineAccessScreen(ClawMachineAccessMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 244;
        this.imageHeight = menu.isSetup() ? 210 : 174;
    }

    @Override protected void init() {
        // Text is read from the old fields before they are rebuilt, so typed input survives when
        // init runs again, for example after a window resize.
        String oldPassword = password == null ? "" : password.getValue();
        String oldConfirmation = confirmation == null ? "" : confirmation.getValue();
        super.init();
        password = passwordField(topPos + 76, "password");
        password.setValue(oldPassword);
        if (menu.isSetup()) {
            confirmation = passwordField(topPos + 113, "confirm_password");
            confirmation.setValue(oldConfirmation);
        }
        submit = addRenderableWidget(Button.builder(Component.translatable(menu.isSetup()
            ? "gachapon.gui.create_password" : "gachapon.gui.unlock"), button -> submitPassword())
            .bounds(leftPos + 16, topPos + (menu.isSetup() ? 148 : 112), imageWidth - 32, 20).build());
        setInitialFocus(password);
    }

    private EditBox passwordField(int y, String label) {
        EditBox field = new EditBox(font, leftPos + 16, y, imageWidth - 32, 20,
            Component.translatable("gachapon.gui." + label));
        field.setMaxLength(32);
        // The display shows one asterisk per character; getValue still returns the real text that
        // gets sent.
        field.setFormatter((value, ignored) -> FormattedCharSequence.forward("*".repeat(value.length()), Style.EMPTY));
        // Any edit clears the local error, letting the menu's status show again.
        field.setResponder(value -> localStatus = 0);
        return addRenderableWidget(field);
    }

    private void submitPassword() {
        // This is checked here as well as through the button's active flag, because the submit
        // keys call this method directly.
        if (sendCooldown > 0) return;
        String value = password.getValue();
        // Length outside 4 to 32 sets status 3 and sends nothing; in setup mode a confirmation
        // that does not match sets status 8.
        if (value.length() < 4 || value.length() > 32) { localStatus = 3; return; }
        if (menu.isSetup() && !value.equals(confirmation.getValue())) { localStatus = 8; return; }
        PacketDistributor.sendToServer(new ClawMachineNetwork.PasswordPayload(menu.containerId, value));
        // Blocks further submits for ten ticks, which containerTick counts down.
        sendCooldown = 10;
        localStatus = 0;
    }

    @Override protected void containerTick() {
        super.containerTick();
        if (sendCooldown > 0) sendCooldown--;
        // The button stays greyed out during the cooldown and until at least four characters are
        // typed.
        submit.active = sendCooldown == 0 && password.getValue().length() >= 4;
    }

    @Override public boolean keyPressed(int key, int scanCode, int modifiers) {
        if (key == 256) return super.keyPressed(key, scanCode, modifiers);
        if (key == 258) return super.keyPressed(key, scanCode, modifiers);
        if (key == 257 || key == 335) { submitPassword(); return true; }
        // While either field has focus, keys it does not consume are swallowed instead of reaching
        // the container screen's own handling, so typing cannot trigger those bindings.
        if (password.isFocused() && password.keyPressed(key, scanCode, modifiers)) return true;
        if (confirmation != null && confirmation.isFocused() && confirmation.keyPressed(key, scanCode, modifiers)) return true;
        return !(password.isFocused() || confirmation != null && confirmation.isFocused())
            && super.keyPressed(key, scanCode, modifiers);
    }

    @Override protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        GachaponScreen.panel(graphics, leftPos, topPos, imageWidth, imageHeight);
    }

    @Override protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(font, Component.translatable(menu.isSetup() ? "claw.gui.setup_title"
            : "claw.gui.access_title"), 12, 9, GachaponScreen.INK, false);
        graphics.drawWordWrap(font, Component.translatable(menu.isSetup()
            ? "claw.gui.setup_hint" : "claw.gui.access_hint"), 16, 31, imageWidth - 32, 0x526079);
        graphics.drawString(font, Component.translatable("gachapon.gui.password"), 16, 65, GachaponScreen.INK, false);
        if (menu.isSetup()) graphics.drawString(font,
            Component.translatable("gachapon.gui.confirm_password"), 16, 102, GachaponScreen.INK, false);
        // A local error takes precedence over the status synced through the menu.
        int status = localStatus == 0 ? menu.getStatus() : localStatus;
        if (status != 0) {
            // The message sits below the button, which is lower in setup mode, and wraps to the
            // panel width minus margins.
            graphics.drawWordWrap(font, ClawMachineOperatorScreen.statusMessage(status), 16,
                menu.isSetup() ? 178 : 142, imageWidth - 32, 0xAD303C);
        }
    }
}
