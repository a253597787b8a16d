// Stand-in for NeoForge's NeoForgeRenderTypes: named item render types, one instance each.
package net.neoforged.neoforge.client;

import net.minecraft.client.renderer.RenderType;
import java.util.Locale;
import net.minecraft.resources.ResourceLocation;

public enum NeoForgeRenderTypes {
    ITEM_LAYERED_SOLID, ITEM_LAYERED_CUTOUT, ITEM_LAYERED_CUTOUT_MIPPED, ITEM_LAYERED_TRANSLUCENT,
    ITEM_UNSORTED_TRANSLUCENT, ITEM_UNLIT_TRANSLUCENT, ITEM_UNSORTED_UNLIT_TRANSLUCENT, TRANSLUCENT_ON_PARTICLES_TARGET;

    private RenderType type;

    public synchronized RenderType get() {
        // Each entry is an entityCutout type here; NeoForge builds a different kind per entry.
        if (type == null) type = RenderType.entityCutout(ResourceLocation.fromNamespaceAndPath("neoforge", name().toLowerCase(Locale.ROOT)));
        return type;
    }
}
