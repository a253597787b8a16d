/*
 * Registers, on the client only, the screen factory that builds an ArcadeKioskScreen from the
 * menu, player inventory and title whenever the game opens the kiosk menu type, linking the mod's
 * menu registration to its GUI.
 */
package local.japanesearcades.client;

import local.japanesearcades.JapaneseArcades;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

@EventBusSubscriber(modid = "japanesearcades", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class ArcadeKioskClient {
    private ArcadeKioskClient() {
    }

    @SubscribeEvent
    public static void screens(RegisterMenuScreensEvent event) {
        event.register(JapaneseArcades.ARCADE_KIOSK_MENU.get(),
                (menu, inventory, title) -> new ArcadeKioskScreen(menu, inventory, title));
    }
}
