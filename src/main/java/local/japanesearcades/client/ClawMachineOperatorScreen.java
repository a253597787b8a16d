/*
 * Operator screen for a claw machine: it edits the base win chance, an optional guarantee ramp
 * and, when allowed, the machine password, over the menu's slot grids. Values start from the
 * menu's synced data and keep syncing each tick until the operator edits a field. Saves are
 * checked locally and sent as one SettingsPayload carrying chance, ramp and password. A password
 * change carries the menu's current chance and ramp, while a settings save carries an empty
 * password. Local error codes override the menu's status until the next edit.
 */
package local.japanesearcades.client;

import local.japanesearcades.ClawMachineMenu;
import local.japanesearcades.ClawMachineNetwork;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

public final class ClawMachineOperatorScreen extends AbstractContainerScreen<ClawMachineMenu> {
    private EditBox chance, guarantee, password;
    private Button ramp, savePassword;
    /**
     * edited stops the per-tick sync from overwriting user input; syncing marks writes made by
     * that sync so they do not count as edits.
     */
    private boolean rampEnabled, edited, syncing;
    private int localStatus;

    public ClawMachineOperatorScreen(ClawMachineMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 274;
        this.imageHeight = 240;
        this.inventoryLabelX = 54;
        this.inventoryLabelY = 150;
    }

    @Override protected void init() {
        // On the first init the fields are seeded from the menu, with the guarantee shown as at
        // least 1; on later inits the typed text and ramp toggle are kept.
        String oldChance = chance == null ? Integer.toString(menu.getBaseWinChance()) : chance.getValue();
        String oldGuarantee = guarantee == null
            ? Integer.toString(Math.max(1, menu.getGuaranteePlay())) : guarantee.getValue();
        String oldPassword = password == null ? "" : password.getValue();
        if (chance == null) rampEnabled = menu.getGuaranteePlay() > 0;
        super.init();
        chance = numberField(12, 107, 32, 3, "base_chance", oldChance);
        guarantee = numberField(143, 107, 34, 4, "guarantee", oldGuarantee);
        ramp = addRenderableWidget(Button.builder(Component.empty(), button -> {
            rampEnabled = !rampEnabled;
            edited = true;
            localStatus = 0;
            updateRamp();
        }).bounds(leftPos + 52, topPos + 106, 79, 18).build());
        ramp.setTooltip(Tooltip.create(Component.translatable("claw.gui.ramp_hint")));
        addRenderableWidget(Button.builder(Component.translatable("gachapon.gui.save"),
            button -> save(false)).bounds(leftPos + imageWidth - 70, topPos + 106, 60, 18).build());

        password = new EditBox(font, leftPos + 68, topPos + 130, 128, 16,
            Component.translatable("gachapon.gui.new_password"));
        password.setMaxLength(32);
        password.setFormatter((value, ignored) -> FormattedCharSequence.forward("*".repeat(value.length()), Style.EMPTY));
        password.setValue(oldPassword);
        password.setResponder(value -> localStatus = 0);
        addRenderableWidget(password);
        savePassword = addRenderableWidget(Button.builder(Component.translatable("gachapon.gui.set"),
            button -> save(true)).bounds(leftPos + imageWidth - 70, topPos + 128, 60, 18).build());
        updateRamp();
    }

    private EditBox numberField(int x, int y, int width, int length, String label, String value) {
        EditBox field = new EditBox(font, leftPos + x, topPos + y, width, 16, Component.translatable("claw.gui." + label));
        field.setMaxLength(length);
        // Only digits or an empty string are accepted, so parse errors in save come only from an
        // empty field, or from text too long for an int.
        field.setFilter(text -> text.isEmpty() || text.chars().allMatch(Character::isDigit));
        // The value is set before the responder is attached, so the initial fill does not mark the
        // screen as edited.
        field.setValue(value);
        field.setResponder(text -> {
            if (!syncing) edited = true;
            localStatus = 0;
        });
        return addRenderableWidget(field);
    }

    /**
     * Runs every tick as well as on toggle, so password visibility follows menu.canChangePassword
     * as it changes.
     */
    private void updateRamp() {
        ramp.setMessage(Component.translatable(rampEnabled ? "claw.gui.ramp_on" : "claw.gui.ramp_off"));
        guarantee.setEditable(rampEnabled);
        password.visible = savePassword.visible = menu.canChangePassword();
    }

    private void save(boolean passwordChange) {
        int nextChance = menu.getBaseWinChance();
        int nextRamp = menu.getGuaranteePlay();
        String nextPassword = "";
        if (passwordChange) {
            nextPassword = password.getValue();
            // A password change keeps the menu's current chance and ramp, so only the password
            // changes.
            if (nextPassword.length() < 4 || nextPassword.length() > 32) { localStatus = 3; return; }
        } else {
            try {
                nextChance = Integer.parseInt(chance.getValue());
                // A disabled ramp is sent as 0; with the ramp on, an empty field throws here and
                // gives status 7.
                nextRamp = rampEnabled ? Integer.parseInt(guarantee.getValue()) : 0;
            } catch (NumberFormatException error) { localStatus = 7; return; }
            // Chance must be 0 to 100 and the ramp 0 to 1000, and an enabled ramp needs at least
            // 1; for example chance 50 with ramp on and guarantee 0 is rejected with status 7.
            if (nextChance < 0 || nextChance > 100 || nextRamp < 0 || nextRamp > 1000 || rampEnabled && nextRamp == 0) {
                localStatus = 7;
                return;
            }
        }
        PacketDistributor.sendToServer(new ClawMachineNetwork.SettingsPayload(menu.containerId,
            nextChance, nextRamp, nextPassword));
        localStatus = 0;
        if (passwordChange) password.setValue("");
        // Clearing focus means a following Enter no longer targets a field.
        setFocused(null);
    }

    @Override protected void containerTick() {
        super.containerTick();
        // Server values are copied in only while the operator has made no edit and neither number
        // field has focus; a guarantee of 0 shows as 5 with the ramp off, and 20 shows as 20 with
        // it on.
        if (!edited && !chance.isFocused() && !guarantee.isFocused()) {
            syncing = true;
            chance.setValue(Integer.toString(menu.getBaseWinChance()));
            guarantee.setValue(Integer.toString(menu.getGuaranteePlay() == 0 ? 5 : menu.getGuaranteePlay()));
            rampEnabled = menu.getGuaranteePlay() > 0;
            syncing = false;
        }
        updateRamp();
        savePassword.active = password.getValue().length() >= 4;
    }

    @Override public boolean keyPressed(int key, int scanCode, int modifiers) {
        if (key == GLFW.GLFW_KEY_ESCAPE) return super.keyPressed(key, scanCode, modifiers);
        if (key == GLFW.GLFW_KEY_TAB) return super.keyPressed(key, scanCode, modifiers);
        // Enter saves from whichever field has focus, as a password change for the password field
        // and as settings for the two number fields.
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            if (chance.isFocused() || guarantee.isFocused() || password.isFocused()) {
                save(password.isFocused());
                return true;
            }
            return super.keyPressed(key, scanCode, modifiers);
        }
        // A focused field gets every other key and its result is returned as is, so unconsumed
        // keys never reach the container screen's bindings.
        if (chance.isFocused()) return chance.keyPressed(key, scanCode, modifiers);
        if (guarantee.isFocused()) return guarantee.keyPressed(key, scanCode, modifiers);
        if (password.isFocused()) return password.keyPressed(key, scanCode, modifiers);
        return super.keyPressed(key, scanCode, modifiers);
    }

    @Override protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        GachaponScreen.panel(graphics, leftPos, topPos, imageWidth, imageHeight);
        menu.slots.forEach(slot -> GachaponScreen.slot(graphics, leftPos + slot.x, topPos + slot.y));
    }

    @Override protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(font, title, 11, 8, GachaponScreen.INK, false);
        label(graphics, "price", 12, 22);
        label(graphics, "rewards", menu.rewardGridX(), 22);
        label(graphics, "collected", menu.paymentGridX(), 22);
        graphics.drawWordWrap(font, Component.translatable("claw.gui.price_hint"), 11, 54, 63, 0x657080);
        // The back and front labels sit just right of the reward grid; with 5 columns at grid x
        // 80, labelX is 80 + 90 + 2 = 172, beside the first and last rows.
        int labelX = menu.rewardGridX() + menu.layout().columns() * 18 + 2;
        label(graphics, "back", labelX, menu.rewardGridY() + 3);
        label(graphics, "front", labelX, menu.rewardGridY() + (menu.layout().rows() - 1) * 18 + 4);
        graphics.drawString(font, Component.translatable("claw.gui.current_chance",
            menu.getCurrentWinChance(), menu.getPlaysSinceWin()), menu.rewardGridX(),
            menu.rewardGridY() + menu.layout().rows() * 18 + 2, 0x3E626F, false);
        label(graphics, "base_chance", 12, 97);
        label(graphics, "guarantee", 136, 97);
        if (menu.canChangePassword()) label(graphics, "new_password", 12, 133);
        else graphics.drawString(font, Component.translatable("claw.gui.owner_password"), 12, 133, 0x657080, false);
        graphics.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, GachaponScreen.INK, false);
        int value = localStatus == 0 ? menu.getStatus() : localStatus;
        if (value != 0) {
            // Text is cut to 148 pixels; codes 4 and 5 are drawn in green and every other code in
            // red.
            graphics.drawString(font, font.plainSubstrByWidth(statusMessage(value).getString(), 148), 116, 150,
                value == 4 || value == 5
                    ? 0x287444 : 0xAD303C, false);
        }
    }

    private void label(GuiGraphics graphics, String key, int x, int y) {
        graphics.drawString(font, Component.translatable("claw.gui." + key), x, y, GachaponScreen.INK, false);
    }

    /**
     * Shared with the access screen: 7 and 9 get their own claw keys, and any other code N uses
     * gachapon.gui.status.N, so 3 becomes gachapon.gui.status.3.
     */
    static Component statusMessage(int value) {
        return Component.translatable(value == 7 ? "claw.gui.bad_settings"
            : value == 9 ? "claw.gui.busy" : "gachapon.gui.status." + value);
    }

    @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // Draws the tooltip of a hovered slot's item after the widgets and labels.
        renderTooltip(graphics, mouseX, mouseY);
    }
}
