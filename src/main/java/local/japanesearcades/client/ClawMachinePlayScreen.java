/*
 * Lets the player steer the claw machine from the client. Arrow buttons, WASD or the arrow keys,
 * and Space or Enter each become an action packet sent to the server. tick() adds a heartbeat
 * every 10 ticks and repeats the held direction every 2 ticks, but only while the menu's phase is
 * AIMING. Opening the screen hides the HUD and turns the camera toward the machine; removed()
 * restores the HUD. The background draws only a bottom control panel, with the price, phase and
 * timed feedback text on top and the world visible around it.
 */
package local.japanesearcades.client;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import local.japanesearcades.ClawMachineBlock;
import local.japanesearcades.ClawMachineBlockEntity;
import local.japanesearcades.ClawMachineLayout;
import local.japanesearcades.ClawMachineMenu;
import local.japanesearcades.ClawMachineNetwork;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/** Client-only control screen for playing the claw machine. */
public final class ClawMachinePlayScreen extends Screen implements MenuAccess<ClawMachineMenu> {
    private final ClawMachineMenu menu;
    private final int imageWidth = 280;
    private final int imageHeight = 54;
    private int leftPos;
    private int topPos;
    /**
     * Insertion order matters: tick() walks the set and keeps the last entry, so the most recently
     * pressed movement key that is still held wins, e.g. holding W then D gives RIGHT.
     */
    private final LinkedHashSet<Integer> heldKeys = new LinkedHashSet<>();
    private final List<Button> movement = new ArrayList<>();
    /**
     * Set when an arrow button is clicked and cleared on any mouse release, on drop, on close, in
     * init() and whenever the phase is not AIMING.
     */
    @Nullable private ClawMachineNetwork.Action mouseDirection;
    private Button drop;
    private int ticks;
    /**
     * Incremented once for each packet actually sent, heartbeats included, so each payload carries
     * a distinct, rising number.
     */
    private int sequence;
    /**
     * Stays null until the first init(), so a later init() (e.g. after a resize) cannot save the
     * already forced true value.
     */
    @Nullable private Boolean previousHideGui;
    private Component feedback = Component.empty();
    private int feedbackTicks;

    public ClawMachinePlayScreen(ClawMachineMenu menu, Inventory inventory, Component title) {
        super(title);
        this.menu = menu;
    }

    @Override
    public ClawMachineMenu getMenu() {
        return this.menu;
    }

    @Override
    protected void init() {
        super.init();
        if (this.previousHideGui == null && this.minecraft != null) {
            this.previousHideGui = this.minecraft.options.hideGui;
            // Hide the HUD while playing; the previous setting is restored in removed().
            this.minecraft.options.hideGui = true;
            centerCamera();
        }
        // Centres the panel horizontally and pins it 8 pixels above the bottom edge, but never
        // above y=4; a height of 240 gives topPos 178.
        this.leftPos = (this.width - this.imageWidth) / 2;
        this.topPos = Math.max(4, this.height - this.imageHeight - 8);
        // init() rebuilds every widget, so the old button list and any held input are discarded to
        // avoid stale references and stuck movement.
        this.movement.clear();
        this.heldKeys.clear();
        this.mouseDirection = null;
        arrow("↑", 94, 4, ClawMachineNetwork.Action.BACK);
        arrow("←", 70, 23, ClawMachineNetwork.Action.LEFT);
        arrow("↓", 94, 23, ClawMachineNetwork.Action.FRONT);
        arrow("→", 118, 23, ClawMachineNetwork.Action.RIGHT);
        this.drop = addRenderableWidget(Button.builder(Component.translatable("claw.play.drop"), button -> drop())
            .bounds(this.leftPos + 158, this.topPos + 20, 58, 20).build());
        this.drop.setTooltip(Tooltip.create(Component.translatable("claw.play.drop_hint")));
        addRenderableWidget(Button.builder(Component.translatable("claw.play.leave"), button -> onClose())
            .bounds(this.leftPos + 224, this.topPos + 20, 46, 20).build());
        // Buttons must not keep keyboard focus, so keys keep steering the claw.
        setFocused(null);
    }

    /**
     * Aims at a point in the machine's local space: half the model width across, halfway between
     * modelY(0) and the prize height plus 0.5 up, and at modelZ(0.5) in depth. localToWorld turns
     * that point into world coordinates using the block's FACING.
     */
    private void centerCamera() {
        if (this.minecraft.level == null || this.minecraft.player == null) return;
        BlockState state = this.minecraft.level.getBlockState(this.menu.getBlockPos());
        if (!(state.getBlock() instanceof ClawMachineBlock)) return;
        ClawMachineLayout layout = this.menu.layout();
        Vec3 target = ClawMachineBlock.localToWorld(this.menu.getBlockPos(),
            state.getValue(ClawMachineBlock.FACING),
            layout.modelWidth() / 2.0F,
            (layout.modelY(0) + layout.prizeY()) / 2.0F + 0.5F,
            layout.modelZ(0.5F));
        Vec3 direction = target.subtract(this.minecraft.player.getEyePosition());
        // A direction of (0,0,1) gives yaw 0, and (-1,0,0) gives atan2(1,0), which is 90 degrees.
        // Pitch is the negated elevation angle, so a target above the eyes gives a negative pitch.
        float yaw = (float) Math.toDegrees(Math.atan2(-direction.x, direction.z));
        float pitch = (float) -Math.toDegrees(Math.atan2(direction.y,
            Math.sqrt(direction.x * direction.x + direction.z * direction.z)));
        this.minecraft.player.setYRot(yaw);
        this.minecraft.player.setXRot(pitch);
        // Setting the previous rotations too keeps the view from interpolating from the old angle
        // for one frame.
        this.minecraft.player.yRotO = yaw;
        this.minecraft.player.xRotO = pitch;
    }

    /**
     * x and y are offsets within the panel. A click sends the action at once and stores it in
     * mouseDirection, so tick() keeps repeating it until the mouse is released.
     */
    private void arrow(String glyph, int x, int y, ClawMachineNetwork.Action action) {
        Button button = addRenderableWidget(Button.builder(Component.literal(glyph),
                pressed -> {
                    this.mouseDirection = action;
                    send(action);
                    setFocused(null);
                })
            .bounds(this.leftPos + x, this.topPos + y, 21, 18).build());
        button.setTooltip(Tooltip.create(Component.translatable("claw.play." + action.name().toLowerCase(Locale.ROOT))));
        this.movement.add(button);
    }

    private void send(ClawMachineNetwork.Action action) {
        // With no connection nothing is sent, and the sequence does not advance.
        if (this.minecraft == null || this.minecraft.getConnection() == null) return;
        PacketDistributor.sendToServer(new ClawMachineNetwork.ActionPayload(
            this.menu.containerId, this.menu.getBlockPos(), this.menu.getSessionId(),
            this.sequence++, action));
    }

    private boolean aiming() {
        return this.menu.getPhase() == ClawMachineBlockEntity.Phase.AIMING;
    }

    private void drop() {
        // Held keys and the mouse direction are cleared so the claw receives no further movement
        // after the drop is requested.
        if (!aiming()) return;
        this.heldKeys.clear();
        this.mouseDirection = null;
        send(ClawMachineNetwork.Action.DROP);
    }

    @Override
    public void tick() {
        super.tick();
        // If the player is missing, dead or removed, the container is closed and nothing else runs
        // this tick.
        if (this.minecraft == null || this.minecraft.player == null
            || !this.minecraft.player.isAlive() || this.minecraft.player.isRemoved()) {
            if (this.minecraft != null && this.minecraft.player != null) this.minecraft.player.closeContainer();
            return;
        }
        this.ticks++;
        if (this.feedbackTicks > 0) this.feedbackTicks--;
        boolean aiming = aiming();
        this.movement.forEach(button -> button.active = aiming);
        this.drop.active = aiming;
        // Runs before the aiming check, so heartbeats continue in every phase.
        if (this.ticks % 10 == 0) send(ClawMachineNetwork.Action.HEARTBEAT);
        if (!aiming) {
            this.heldKeys.clear();
            this.mouseDirection = null;
            return;
        }
        // A held arrow button takes precedence over held keys.
        ClawMachineNetwork.Action direction = this.mouseDirection;
        if (direction == null) {
            for (int key : this.heldKeys) direction = keyAction(key);
        }
        // Repeats on even ticks only, e.g. ticks 2, 4 and 6.
        if (direction != null && this.ticks % 2 == 0) send(direction);
    }

    @Nullable
    private static ClawMachineNetwork.Action keyAction(int key) {
        return switch (key) {
            case GLFW.GLFW_KEY_W, GLFW.GLFW_KEY_UP -> ClawMachineNetwork.Action.BACK;
            case GLFW.GLFW_KEY_S, GLFW.GLFW_KEY_DOWN -> ClawMachineNetwork.Action.FRONT;
            case GLFW.GLFW_KEY_A, GLFW.GLFW_KEY_LEFT -> ClawMachineNetwork.Action.LEFT;
            case GLFW.GLFW_KEY_D, GLFW.GLFW_KEY_RIGHT -> ClawMachineNetwork.Action.RIGHT;
            default -> null;
        };
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            onClose();
            return true;
        }
        ClawMachineNetwork.Action action = keyAction(key);
        if (action != null) {
            // Key-repeat events fail the add, so a press sends one immediate packet and tick()
            // handles the repetition after that.
            if (aiming() && this.heldKeys.add(key)) send(action);
            return true;
        }
        if (key == GLFW.GLFW_KEY_SPACE || key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            drop();
            return true;
        }
        // Every key is reported as handled and none reach super, so other key bindings cannot act
        // while this screen is open.
        return true;
    }

    @Override
    public boolean keyReleased(int key, int scanCode, int modifiers) {
        this.heldKeys.remove(key);
        // Movement keys count as handled even though the set was already updated; other releases
        // fall through to the default handling.
        return keyAction(key) != null || super.keyReleased(key, scanCode, modifiers);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        this.mouseDirection = null;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public void onClose() {
        this.heldKeys.clear();
        this.mouseDirection = null;
        // EXIT is sent first, while the connection and session are still valid, and only then is
        // the container closed.
        send(ClawMachineNetwork.Action.EXIT);
        if (this.minecraft != null && this.minecraft.player != null) this.minecraft.player.closeContainer();
        super.onClose();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    public void showFeedback(Component message) {
        this.feedback = message.copy();
        // The feedback stays visible for 60 ticks; tick() counts it down.
        this.feedbackTicks = 60;
    }

    @Override
    public void removed() {
        if (this.previousHideGui != null && this.minecraft != null) {
            this.minecraft.options.hideGui = this.previousHideGui;
        }
        // Also runs when the screen is replaced before onClose() is reached.
        if (this.minecraft != null && this.minecraft.player != null) {
            this.menu.removed(this.minecraft.player);
        }
        super.removed();
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Only the control panel is drawn; the world stays visible behind it.
        renderBg(graphics, partialTick, mouseX, mouseY);
    }

    private void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.fill(this.leftPos, this.topPos, this.leftPos + this.imageWidth,
            this.topPos + this.imageHeight, 0xBE17212D);
        graphics.fill(this.leftPos, this.topPos, this.leftPos + this.imageWidth,
            this.topPos + 1, 0xA88BBDCB);
        if (this.feedbackTicks > 0) {
            // The feedback box ends 4 pixels above the panel and grows upward with the number of
            // wrapped text lines.
            graphics.fill(this.leftPos, this.topPos - feedbackHeight() - 4,
                this.leftPos + this.imageWidth, this.topPos - 4, 0xDA17212D);
        }
    }

    private int feedbackHeight() {
        // Counts the lines after wrapping at 260 pixels, times the line height, plus 8 for
        // padding; two lines at line height 9 give 26.
        return this.font.split(this.feedback, 260).size() * this.font.lineHeight + 8;
    }

    /**
     * Coordinates are relative to the panel because render() translates to leftPos/topPos first.
     * Feedback drawn at y=-feedbackHeight() sits inside the box: with height 26 the text spans -26
     * to -8 and the box spans -30 to -4.
     */
    private void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(this.font, Component.translatable("claw.play.price"), 10, 7, 0xFFFFFF, false);
        ItemStack price = this.menu.getPrice();
        if (!price.isEmpty()) {
            graphics.renderItem(price, 10, 21);
            graphics.drawString(this.font, Component.literal("× " + price.getCount()), 30, 25, 0xFFFFFF, false);
        } else {
            graphics.drawWordWrap(this.font, Component.translatable("claw.play.no_price"), 9, 21, 55, 0xE9B9A9);
        }
        graphics.drawString(this.font, Component.translatable("claw.phase." + this.menu.getPhase().name().toLowerCase(Locale.ROOT)),
            158, 7, 0xC7E8EC, false);
        graphics.drawCenteredString(this.font, Component.translatable("claw.play.keys"), 140, 44, 0xD1DBE0);
        if (this.feedbackTicks > 0) {
            graphics.drawWordWrap(this.font, this.feedback, 10, -feedbackHeight(), 260, 0xFFFFFF);
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // super.render draws the panel through renderBackground and then the buttons, so the
        // labels drawn next appear on top.
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.pose().pushPose();
        graphics.pose().translate(this.leftPos, this.topPos, 0);
        renderLabels(graphics, mouseX, mouseY);
        graphics.pose().popPose();
        // The hover area covers the price icon and its count, 8–64 by 19–39 relative to the panel;
        // the tooltip is drawn after popPose, so it uses screen coordinates.
        if (!this.menu.getPrice().isEmpty() && mouseX >= this.leftPos + 8 && mouseX <= this.leftPos + 64
            && mouseY >= this.topPos + 19 && mouseY <= this.topPos + 39) {
            graphics.renderTooltip(this.font, this.menu.getPrice(), mouseX, mouseY);
        }
    }
}
