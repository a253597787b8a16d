/*
 * Registers the client side of the custom display box on the mod event bus. It adds the block
 * entity renderer and the extra SHELL model, empties the appearance and GUI caches whenever model
 * baking completes, and lets the GUI cache register its render buffers. It also gives the display
 * box item a custom item renderer, created on first request.
 */
package local.japanesearcades.client;

import local.japanesearcades.JapaneseArcades;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterRenderBuffersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

@EventBusSubscriber(modid = "japanesearcades", value = Dist.CLIENT,
        bus = EventBusSubscriber.Bus.MOD)
public final class CustomDisplayBoxClient {
    private CustomDisplayBoxClient() {}

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // The raw BlockEntityType cast lets the renderer constructor reference pass the generic
        // registration signature.
        event.registerBlockEntityRenderer((BlockEntityType) JapaneseArcades.CUSTOM_DISPLAY_BOX_ENTITY.get(),
                CustomDisplayBoxRenderer::new);
    }

    @SubscribeEvent
    public static void models(ModelEvent.RegisterAdditional event) {
        event.register(CustomDisplayBoxRenderer.SHELL);
    }

    @SubscribeEvent
    public static void baked(ModelEvent.BakingCompleted event) {
        // Both caches are emptied after every bake, so no entry from before a model reload is used
        // with the new models.
        CustomDisplayBoxAppearance.clear();
        CustomDisplayBoxGuiCache.clear();
    }

    @SubscribeEvent
    public static void buffers(RegisterRenderBuffersEvent event) {
        CustomDisplayBoxGuiCache.registerBuffers(event);
    }

    @SubscribeEvent
    public static void items(RegisterClientExtensionsEvent event) {
        event.registerItem(new IClientItemExtensions() {
            private BlockEntityWithoutLevelRenderer renderer;

            @Override public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // Built on the first request rather than at registration, then the same instance
                // is returned each time.
                if (renderer == null) renderer = new CustomDisplayBoxRenderer.ItemRenderer();
                return renderer;
            }
        }, JapaneseArcades.CUSTOM_DISPLAY_BOX_ITEM.get());
    }
}
