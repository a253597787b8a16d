/*
 * Registers the claw machine's block-entity renderer on the client mod event bus. It also empties
 * the shared display item mesh cache after each model bake, so no cached mesh comes from replaced
 * models.
 */
package local.japanesearcades.client;

import local.japanesearcades.JapaneseArcades;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;

@EventBusSubscriber(modid = "japanesearcades", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class ClawMachineRenderClient {
    private ClawMachineRenderClient() {
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // Passes the renderer's constructor as the factory, so a renderer is created from the
        // provider context.
        event.registerBlockEntityRenderer(JapaneseArcades.CLAW_MACHINE_ENTITY.get(), ClawMachineRenderer::new);
    }

    /** Drops cached display item meshes whenever models are baked again. */
    @SubscribeEvent
    public static void modelsBaked(ModelEvent.BakingCompleted event) {
        DisplayItemMeshes.INSTANCE.clear();
    }
}
