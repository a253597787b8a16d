/*
 * Client-side wiring for the claw machine: each of the three menu types is bound to its screen
 * class. Overlay system messages are forwarded to an open play screen.
 */
package local.japanesearcades.client;

import local.japanesearcades.ClawMachineAccessMenu;
import local.japanesearcades.ClawMachineMenu;
import local.japanesearcades.JapaneseArcades;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

@EventBusSubscriber(modid = "japanesearcades", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class ClawMachineClient {
    private ClawMachineClient() {}

    @SubscribeEvent
    public static void screens(RegisterMenuScreensEvent event) {
        // Operator and play screens share the ClawMachineMenu class but are bound to two separate
        // menu types.
        event.register(JapaneseArcades.CLAW_MACHINE_MENU.get(),
            (ClawMachineMenu menu, Inventory inventory, Component title)
                -> new ClawMachineOperatorScreen(menu, inventory, title));
        event.register(JapaneseArcades.CLAW_MACHINE_PLAY_MENU.get(),
            (ClawMachineMenu menu, Inventory inventory, Component title)
                -> new ClawMachinePlayScreen(menu, inventory, title));
        event.register(JapaneseArcades.CLAW_MACHINE_ACCESS_MENU.get(),
            (ClawMachineAccessMenu menu, Inventory inventory, Component title)
                -> new ClawMachineAccessScreen(menu, inventory, title));
    }

    /**
     * No bus is named here, so this nested subscriber listens on the game event bus, where chat
     * events are posted.
     */
    @EventBusSubscriber(modid = "japanesearcades", value = Dist.CLIENT)
    public static final class PlayFeedback {
        private PlayFeedback() {}

        @SubscribeEvent
        public static void message(ClientChatReceivedEvent.System event) {
            // Only action-bar (overlay) system messages are forwarded, and only while the play
            // screen is open; the event is not cancelled, so vanilla still shows the message.
            if (event.isOverlay() && Minecraft.getInstance().screen instanceof ClawMachinePlayScreen screen) {
                screen.showFeedback(event.getMessage());
            }
        }
    }
}
