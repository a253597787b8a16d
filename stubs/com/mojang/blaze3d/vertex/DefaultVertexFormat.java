// Stand-in for Mojang's DefaultVertexFormat: the named formats with their real vertex sizes.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    public static final VertexFormat BLOCK = new VertexFormat("BLOCK", 32);
    public static final VertexFormat NEW_ENTITY = new VertexFormat("NEW_ENTITY", 36);
    public static final VertexFormat POSITION = new VertexFormat("POSITION", 12);
    public static final VertexFormat POSITION_COLOR = new VertexFormat("POSITION_COLOR", 16);
    public static final VertexFormat POSITION_TEX = new VertexFormat("POSITION_TEX", 20);
    public static final VertexFormat POSITION_COLOR_TEX_LIGHTMAP = new VertexFormat("POSITION_COLOR_TEX_LIGHTMAP", 28);
}
