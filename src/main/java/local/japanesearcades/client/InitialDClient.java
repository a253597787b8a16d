/*
 * Registers, on the client mod bus, a no-op renderer for the Initial D seat entity so the seat
 * itself draws nothing.
 */
package local.japanesearcades.client;

import local.japanesearcades.JapaneseArcades;

import net.minecraft.client.renderer.entity.NoopRenderer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "japanesearcades", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class InitialDClient {
    /**
     * Only static handlers are used, so no instance is ever created.
     */
    private InitialDClient() {
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(JapaneseArcades.INITIAL_D_SEAT.get(), NoopRenderer::new);
    }
}
