// Stand-in for Minecraft's TextureAtlasSprite: atlas location, contents and UV bounds.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlasSprite {
    private final ResourceLocation atlasLocation;
    private final SpriteContents contents;
    final int x;
    final int y;
    private final float u0, u1, v0, v1;

    public TextureAtlasSprite(ResourceLocation atlasLocation, SpriteContents contents, int atlasWidth, int atlasHeight, int x, int y) {
        this.atlasLocation = atlasLocation; this.contents = contents; this.x = x; this.y = y;
        this.u0 = (float) x / atlasWidth; this.u1 = (float) (x + contents.width()) / atlasWidth;
        this.v0 = (float) y / atlasHeight; this.v1 = (float) (y + contents.height()) / atlasHeight;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public float getU0() { return u0; }
    public float getU1() { return u1; }
    public float getV0() { return v0; }
    public float getV1() { return v1; }
    public SpriteContents contents() { return contents; }
    public ResourceLocation atlasLocation() { return atlasLocation; }
    @Override public String toString() { return "TextureAtlasSprite{name=" + contents.name() + ", atlas=" + atlasLocation + "}"; }
}
