// Stand-in for Minecraft's RenderType: plain named render types (one instance per name and texture); drawing does nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;

public abstract class RenderType extends RenderStateShard {
    private static final Map<String, RenderType> TYPES = new ConcurrentHashMap<>();
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;
    private final boolean affectsCrumbling;
    private final boolean sortOnUpload;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
                      boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format; this.mode = mode; this.bufferSize = bufferSize;
        this.affectsCrumbling = affectsCrumbling; this.sortOnUpload = sortOnUpload;
    }

    private static RenderType named(String name, VertexFormat format, boolean sortOnUpload) {
        // Every type here is QUADS with buffer size 1536 and affectsCrumbling true, where
        // Minecraft sets these per type; the setup and clear hooks are empty.
        return TYPES.computeIfAbsent(name, key -> new RenderType(key, format, VertexFormat.Mode.QUADS, 1536, true, sortOnUpload, () -> {}, () -> {}) {});
    }
    public static RenderType solid() { return named("solid", DefaultVertexFormat.BLOCK, false); }
    public static RenderType cutoutMipped() { return named("cutout_mipped", DefaultVertexFormat.BLOCK, false); }
    public static RenderType cutout() { return named("cutout", DefaultVertexFormat.BLOCK, false); }
    public static RenderType translucent() { return named("translucent", DefaultVertexFormat.BLOCK, true); }
    public static RenderType entitySolid(ResourceLocation texture) { return named("entity_solid:" + texture, DefaultVertexFormat.NEW_ENTITY, false); }
    public static RenderType entityCutout(ResourceLocation texture) { return named("entity_cutout:" + texture, DefaultVertexFormat.NEW_ENTITY, false); }
    public static RenderType entityCutoutNoCull(ResourceLocation texture) { return named("entity_cutout_no_cull:" + texture, DefaultVertexFormat.NEW_ENTITY, false); }
    public static RenderType itemEntityTranslucentCull(ResourceLocation texture) { return named("item_entity_translucent_cull:" + texture, DefaultVertexFormat.NEW_ENTITY, true); }
    public static RenderType text(ResourceLocation texture) { return named("text:" + texture, DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP, false); }

    /**
     * Only runs the hooks and closes the mesh; unlike Minecraft, nothing is uploaded or drawn.
     */
    public void draw(MeshData mesh) { setupRenderState(); mesh.close(); clearRenderState(); }
    public VertexFormat format() { return format; }
    public VertexFormat.Mode mode() { return mode; }
    public int bufferSize() { return bufferSize; }
    public boolean affectsCrumbling() { return affectsCrumbling; }
    public boolean sortOnUpload() { return sortOnUpload; }
}
