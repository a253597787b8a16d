/*
 * Registers one WaccaPosterRenderer for both poster entity types on the client-side mod event bus,
 * when entity renderers are registered during startup.
 */
package local.japanesearcades.client;

import local.japanesearcades.JapaneseArcades;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/** Registers the poster renderers. */
@EventBusSubscriber(modid = "japanesearcades", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class WaccaPosterClient {
    private WaccaPosterClient() {
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(JapaneseArcades.WACCA_POSTER_ENTITY.get(), WaccaPosterRenderer::new);
        event.registerEntityRenderer(JapaneseArcades.ARCADE_POSTER_ENTITY.get(), WaccaPosterRenderer::new);
    }
}
