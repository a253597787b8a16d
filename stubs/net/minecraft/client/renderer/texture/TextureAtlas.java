// Stand-in for Minecraft's TextureAtlas: atlas names; sprites are made on demand (16x16 on a 1024 sheet).
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class TextureAtlas {
    public static final ResourceLocation LOCATION_BLOCKS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");
    public static final ResourceLocation LOCATION_PARTICLES = ResourceLocation.withDefaultNamespace("textures/atlas/particles.png");
    private final ResourceLocation location;
    private final Map<ResourceLocation, TextureAtlasSprite> texturesByName = new HashMap<>();

    public TextureAtlas(ResourceLocation location) { this.location = location; }
    public ResourceLocation location() { return location; }
    public TextureAtlasSprite getSprite(ResourceLocation name) {
        // Unknown names get a new 16x16 slot, not Minecraft's missing sprite; index 64 lands at x
        // 0, y 16.
        return texturesByName.computeIfAbsent(name, key -> {
            int index = texturesByName.size();
            return new TextureAtlasSprite(location, new SpriteContents(key, 16, 16), 1024, 1024, index % 64 * 16, index / 64 % 64 * 16);
        });
    }
}
