// Stand-in for Minecraft's BakedQuad: four packed vertices (8 ints each), tint, face, sprite and shading.
package net.minecraft.client.renderer.block.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

public class BakedQuad {
    protected final int[] vertices;
    protected final int tintIndex;
    protected final Direction direction;
    protected final TextureAtlasSprite sprite;
    /**
     * Stored but never read here, unlike the real isShade().
     */
    private final boolean shade;
    private final boolean hasAmbientOcclusion;

    public BakedQuad(int[] vertices, int tintIndex, Direction direction, TextureAtlasSprite sprite, boolean shade) { this(vertices, tintIndex, direction, sprite, shade, true); }
    public BakedQuad(int[] vertices, int tintIndex, Direction direction, TextureAtlasSprite sprite, boolean shade, boolean hasAmbientOcclusion) {
        this.vertices = vertices; this.tintIndex = tintIndex; this.direction = direction; this.sprite = sprite;
        this.shade = shade; this.hasAmbientOcclusion = hasAmbientOcclusion;
    }

    public TextureAtlasSprite getSprite() { return sprite; }
    public int[] getVertices() { return vertices; }
    public boolean isTinted() { return tintIndex != -1; }
    public Direction getDirection() { return direction; }
    public boolean hasAmbientOcclusion() { return hasAmbientOcclusion; }
}
