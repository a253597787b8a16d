/*
 * Makes the client-only registrations on the mod event bus: the figure shelf block entity
 * renderer, the screen factory for its menu, and a reset of FigureShelfRenderer's state after each
 * model bake completes.
 */
package local.japanesearcades.client;

import local.japanesearcades.JapaneseArcades;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

@EventBusSubscriber(modid = "japanesearcades", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class FigureShelfClient {
    private FigureShelfClient() {}

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(JapaneseArcades.FIGURE_SHELF_ENTITY.get(), FigureShelfRenderer::new);
    }

    @SubscribeEvent
    public static void screens(RegisterMenuScreensEvent event) {
        event.register(JapaneseArcades.FIGURE_SHELF_MENU.get(), (menu, inventory, title) ->
                new FigureShelfScreen(menu, inventory, title));
    }

    /**
     * Fires after every model bake, including those from resource reloads, so the renderer's clear
     * runs each time the models are rebuilt.
     */
    @SubscribeEvent
    public static void baked(ModelEvent.BakingCompleted event) {
        FigureShelfRenderer.clear();
    }
}
