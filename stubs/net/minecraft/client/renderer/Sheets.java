// Stand-in for Minecraft's Sheets: the block-atlas render types.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.texture.TextureAtlas;

public class Sheets {
    public static RenderType solidBlockSheet() { return RenderType.entitySolid(TextureAtlas.LOCATION_BLOCKS); }
    public static RenderType cutoutBlockSheet() { return RenderType.entityCutout(TextureAtlas.LOCATION_BLOCKS); }
    public static RenderType translucentCullBlockSheet() { return RenderType.itemEntityTranslucentCull(TextureAtlas.LOCATION_BLOCKS); }
    public static RenderType translucentItemSheet() { return RenderType.itemEntityTranslucentCull(TextureAtlas.LOCATION_BLOCKS); }
}
