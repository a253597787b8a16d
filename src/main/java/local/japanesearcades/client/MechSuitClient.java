/*
 * Client side of mech-suit piloting. On the mod bus it registers the suit renderer and a descend
 * key defaulting to R; on the game bus, the nested Events class sends movement, vertical, attack
 * and use inputs plus view angles to the server every client tick, blocks vanilla attack and use
 * while riding, hides riding players and first-person hands, pushes the third-person camera back
 * and draws a hull panel with control hints. Riding is detected from the local player's vehicle,
 * so handlers that check localSuit do nothing once the player dismounts.
 */
package local.japanesearcades.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import local.japanesearcades.JapaneseArcades;
import local.japanesearcades.MechSuitEntity;
import local.japanesearcades.MechSuitNetwork;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.CalculateDetachedCameraDistanceEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "japanesearcades", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class MechSuitClient {
    /**
     * The descend key counts as active only in the world with no screen open while riding a suit,
     * and conflict checks treat it like in-game and universal bindings.
     */
    private static final IKeyConflictContext PILOT_CONTEXT = new IKeyConflictContext() {
        @Override
        public boolean isActive() {
            return Minecraft.getInstance().screen == null && localSuit() != null;
        }

        @Override
        public boolean conflicts(IKeyConflictContext other) {
            return other == this || other == KeyConflictContext.IN_GAME || other == KeyConflictContext.UNIVERSAL;
        }
    };
    public static final KeyMapping DESCEND = new KeyMapping(
        "key.japanesearcades.mech_descend", PILOT_CONTEXT, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_R,
        "key.categories.japanesearcades");

    private MechSuitClient() {
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(JapaneseArcades.MECH_SUIT.get(), MechSuitRenderer::new);
    }

    @SubscribeEvent
    public static void keys(RegisterKeyMappingsEvent event) {
        event.register(DESCEND);
    }

    @Nullable
    private static MechSuitEntity localSuit() {
        var player = Minecraft.getInstance().player;
        // Returns the suit only when the local player's direct vehicle is one; null with no player
        // or any other vehicle.
        return player != null && player.getVehicle() instanceof MechSuitEntity suit ? suit : null;
    }

    /**
     * Registered without a bus argument, so these handlers listen on the game event bus rather
     * than the mod bus.
     */
    @EventBusSubscriber(modid = "japanesearcades", value = Dist.CLIENT)
    public static final class Events {
        /**
         * Set by interaction when an attack or use click is intercepted and cleared after each
         * tick's send, so a click shorter than one tick still reaches the server.
         */
        private static boolean leftQueued;
        private static boolean rightQueued;

        private Events() {
        }

        @SubscribeEvent
        public static void tick(ClientTickEvent.Post event) {
            var mc = Minecraft.getInstance();
            // Queued clicks are dropped when not piloting or not connected, so a stale click is
            // not sent on the next ride.
            if (localSuit() == null || mc.getConnection() == null) {
                leftQueued = rightQueued = false;
                return;
            }
            // With a screen open, the game paused or the window unfocused, every input is sent as
            // released, but the angles still go out.
            boolean active = mc.screen == null && !mc.isPaused() && mc.isWindowActive();
            // Sample the movement keys directly; resulting signs are W=+1, S=-1, A=+1 and D=-1.
            float forward = active ? (mc.options.keyUp.isDown() ? 1 : 0) - (mc.options.keyDown.isDown() ? 1 : 0) : 0;
            float strafe = active ? (mc.options.keyLeft.isDown() ? 1 : 0)
                - (mc.options.keyRight.isDown() ? 1 : 0) : 0;
            PacketDistributor.sendToServer(new MechSuitNetwork.InputPayload(
                forward, strafe, active && mc.options.keyJump.isDown(), active && DESCEND.isDown(),
                active && (leftQueued || mc.options.keyAttack.isDown()),
                active && (rightQueued || mc.options.keyUse.isDown()), mc.player.getYRot(), mc.player.getXRot()));
            leftQueued = rightQueued = false;
        }

        @SubscribeEvent
        public static void interaction(InputEvent.InteractionKeyMappingTriggered event) {
            if (localSuit() == null) {
                return;
            }
            // Cancelling stops vanilla attacking or using items while piloting, and the hand swing
            // is turned off as well.
            event.setCanceled(true);
            event.setSwingHand(false);
            // Clicks are queued only with no screen open, matching the active check in tick.
            if (Minecraft.getInstance().screen == null) {
                leftQueued |= event.isAttack();
                rightQueued |= event.isUseItem();
            }
        }

        @SubscribeEvent
        public static void pilot(RenderPlayerEvent.Pre event) {
            // Applies to any player riding a suit, not only the local one, so pilots are hidden
            // inside suits.
            if (event.getEntity().getVehicle() instanceof MechSuitEntity) {
                event.setCanceled(true);
            }
        }

        @SubscribeEvent
        public static void hands(RenderHandEvent event) {
            // Only the local pilot's first-person hands are hidden.
            if (localSuit() != null) {
                event.setCanceled(true);
            }
        }

        @SubscribeEvent
        public static void camera(CalculateDetachedCameraDistanceEvent event) {
            if (event.getCamera().getEntity().getVehicle() instanceof MechSuitEntity) {
                // Keeps the third-person camera at least 7.5 blocks back, leaving larger distances
                // unchanged.
                event.setDistance(Math.max(event.getDistance(), 7.5f));
            }
        }

        @SubscribeEvent
        public static void hud(RenderGuiEvent.Post event) {
            var mc = Minecraft.getInstance();
            var suit = localSuit();
            if (suit == null || mc.options.hideGui || mc.screen != null) {
                return;
            }
            var graphics = event.getGuiGraphics();
            int width = graphics.guiWidth();
            int health = Mth.ceil(suit.getHullHealth());
            int maximum = Mth.ceil(suit.getMaxHullHealth());
            var hull = Component.translatable("hud.japanesearcades.mech.hull", health, maximum);
            var mode = Component.translatable(suit.isFlying()
                ? "hud.japanesearcades.mech.flight" : "hud.japanesearcades.mech.ground");
            // The panel fits both texts plus 24 pixels of margin, at least 136 wide and at most
            // the screen width minus 16; for example texts 80 and 40 wide give 144.
            int panelWidth = Math.max(136, mc.font.width(hull) + mc.font.width(mode) + 24);
            panelWidth = Math.min(panelWidth, width - 16);
            graphics.fill(8, 8, 8 + panelWidth, 36, 0xA0142028);
            graphics.drawString(mc.font, hull, 14, 13, 0xFFF1EBD7, false);
            // Right-aligned so the mode text ends six pixels inside the panel's right edge at 8
            // plus panelWidth.
            graphics.drawString(mc.font, mode, 2 + panelWidth - mc.font.width(mode), 13, 0xFF70D8D1, false);
            graphics.fill(14, 27, panelWidth + 2, 30, 0xFF39454B);
            // The bar spans panelWidth minus 12 pixels; the divisor of at least 1 avoids dividing
            // by zero, and with hull 30 of 120 on a 136-wide panel it fills floor(124 * 0.25) = 31
            // pixels.
            int fill = Mth.floor((panelWidth - 12)
                * Mth.clamp(suit.getHullHealth() / Math.max(1.0f, suit.getMaxHullHealth()), 0.0f, 1.0f));
            // Integer division sets the warning threshold, so 30 of 120 is not above 30 and uses
            // the warning colour.
            graphics.fill(14, 27, 14 + fill, 30, health > maximum / 4 ? 0xFF70D8D1 : 0xFFFF846B);

            List<FormattedCharSequence> hints = new ArrayList<>();
            // Hint lines wrap to at most 240 pixels, less on narrow screens.
            int hintWidth = Math.min(240, width - 28);
            hints.addAll(mc.font.split(Component.translatable("hud.japanesearcades.mech.move",
                mc.options.keyUp.getTranslatedKeyMessage(), mc.options.keyLeft.getTranslatedKeyMessage(),
                mc.options.keyDown.getTranslatedKeyMessage(), mc.options.keyRight.getTranslatedKeyMessage()),
                hintWidth));
            hints.addAll(mc.font.split(Component.translatable("hud.japanesearcades.mech.flight_controls",
                mc.options.keyJump.getTranslatedKeyMessage(), DESCEND.getTranslatedKeyMessage(),
                mc.options.keyShift.getTranslatedKeyMessage()), hintWidth));
            hints.addAll(mc.font.split(Component.translatable("hud.japanesearcades.mech.attack_controls",
                mc.options.keyAttack.getTranslatedKeyMessage(), mc.options.keyUse.getTranslatedKeyMessage()),
                hintWidth));
            // The backing box is the widest wrapped line plus 12, and orElse only guards an empty
            // list.
            int hintsWidth = hints.stream().mapToInt(mc.font::width).max().orElse(0) + 12;
            int right = width - 8;
            int y = 48;
            // Each hint line takes 11 pixels, and the box extends 6 above the first line and 3
            // below the last.
            graphics.fill(right - hintsWidth, y - 6, right, y + hints.size() * 11 + 3, 0x88142028);
            for (var hint : hints) {
                graphics.drawString(mc.font, hint, right - 6 - mc.font.width(hint), y, 0xFFC8D5DC, false);
                y += 11;
            }
        }
    }
}
