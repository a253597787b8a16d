// Stand-in for NeoForge's RenderTypeHelper: maps block render types to their entity/item equivalents.
package net.neoforged.neoforge.client;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;

public final class RenderTypeHelper {
    private RenderTypeHelper() {}

    public static RenderType getEntityRenderType(RenderType chunkRenderType, boolean cull) {
        if (chunkRenderType == RenderType.translucent()) return cull ? Sheets.translucentCullBlockSheet() : Sheets.translucentItemSheet();
        return chunkRenderType == RenderType.solid() ? Sheets.solidBlockSheet() : Sheets.cutoutBlockSheet();
    }
}
