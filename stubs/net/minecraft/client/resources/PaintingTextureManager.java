// Stand-in for Minecraft's PaintingTextureManager: painting sprites on the painting atlas, by variant asset id.
package net.minecraft.client.resources;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.decoration.PaintingVariant;

public class PaintingTextureManager {
    private static final ResourceLocation BACK_SPRITE_LOCATION = ResourceLocation.withDefaultNamespace("back");
    /**
     * Created directly, not registered with a texture manager as in Minecraft.
     */
    private final TextureAtlas atlas = new TextureAtlas(ResourceLocation.withDefaultNamespace("textures/atlas/paintings.png"));

    public TextureAtlasSprite get(PaintingVariant variant) { return atlas.getSprite(variant.assetId()); }
    public TextureAtlasSprite getBackSprite() { return atlas.getSprite(BACK_SPRITE_LOCATION); }
}
