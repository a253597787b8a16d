// Stand-in for Minecraft's MissingTextureAtlasSprite: the missing-texture name.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public final class MissingTextureAtlasSprite {
    private static final ResourceLocation MISSING_TEXTURE_LOCATION = ResourceLocation.withDefaultNamespace("missingno");

    public static ResourceLocation getLocation() { return MISSING_TEXTURE_LOCATION; }
}
