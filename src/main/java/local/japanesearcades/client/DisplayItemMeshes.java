/*
 * Caches the vertex data of japanesearcades block-item models and replays it instead of running
 * the full item model path each time. mesh() resolves a model and rejects unsupported ones;
 * otherwise it renders the stack once into a Capture buffer source. The Capture's Collectors
 * record quads, sprites, the pose matrix and each vertex's position, UV, normal, colour and
 * lightmap, and finish() turns that into per-render-type Parts with face planes and overall
 * bounds. Results sit in an access-ordered map evicted oldest first under a shared vertex budget,
 * while rejected keys go into a separate set. render() either resubmits only the visible quads
 * through a filtered model or writes the transformed vertices itself.
 */
package local.japanesearcades.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.NeoForgeRenderTypes;
import net.neoforged.neoforge.client.model.BakedModelWrapper;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Captures the vertex data of this mod's static block-item models once per display context and
 *  replays it, optionally culling faces turned away from the eye. Models that cannot be captured
 *  (custom renderers, overrides, tinted quads, mixed transforms) keep using the vanilla path. */
final class DisplayItemMeshes {
    static final DisplayItemMeshes INSTANCE = new DisplayItemMeshes();
    /** Upper bound on the vertices held by all cached meshes together. */
    private static final int MAX_VERTICES = 800_000;
    /**
     * Access order is on, so every get moves a key to the end and iteration starts at the least
     * recently used mesh.
     */
    private final Map<ModelKey, Mesh> meshes = new LinkedHashMap<>(16, .75f, true);
    /**
     * Keys whose capture failed or was too large; checked before capturing, so such models are not
     * captured again on every call.
     */
    private final Set<ModelKey> nativeModels = new HashSet<>();
    /**
     * Sum of the vertex counts of the meshes in the map, updated on every put and eviction.
     */
    private int vertices;

    private DisplayItemMeshes() {}

    /**
     * Empties both caches and the counter together; keeping the counter without the map would
     * shrink the usable budget.
     */
    void clear() {
        meshes.clear();
        nativeModels.clear();
        vertices = 0;
    }

    /** Returns false when no cached mesh can be drawn; callers then use the native path. */
    boolean render(ItemStack stack, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        return render(stack, pose, buffers, light, overlay, true);
    }

    /** cullFromEye enables culling of faces turned away from the camera. */
    boolean render(ItemStack stack, PoseStack pose, MultiBufferSource buffers, int light, int overlay,
                   boolean cullFromEye) {
        return render(stack, pose, buffers, light, overlay, cullFromEye, ItemDisplayContext.GUI);
    }

    boolean render(ItemStack stack, PoseStack pose, MultiBufferSource buffers, int light, int overlay,
                   boolean cullFromEye, ItemDisplayContext context) {
        // A false result comes before anything is written, so the caller can still draw the stack
        // by another path.
        Mesh mesh = mesh(stack, context);
        if (mesh == null || !mesh.markSpritesActive()) return false;
        mesh.render(stack, pose, buffers, light, overlay, cullFromEye);
        return true;
    }

    /**
     * Bounds are in captured space, which already includes the display-context transform, and are
     * null whenever no mesh can be built for the stack.
     */
    Bounds bounds(ItemStack stack, ItemDisplayContext context) {
        Mesh mesh = mesh(stack, context);
        return mesh == null ? null : mesh.bounds;
    }

    record Bounds(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {}

    private Mesh mesh(ItemStack stack, ItemDisplayContext context) {
        // Only non-foil block items registered under the japanesearcades namespace are cached;
        // every other stack returns null.
        if (!(stack.getItem() instanceof BlockItem) || stack.hasFoil()
                || !BuiltInRegistries.ITEM.getKey(stack.getItem()).getNamespace()
                .equals("japanesearcades")) return null;
        var itemRenderer = Minecraft.getInstance().getItemRenderer();
        BakedModel resolved = CabinetInventoryModels.full(itemRenderer.getItemModelShaper().getItemModel(stack));
        var key = new ModelKey(resolved, context);
        // Overrides are compared by identity with ItemOverrides.EMPTY, so a model carrying any
        // other overrides instance is rejected.
        if (resolved.isCustomRenderer() || resolved.getOverrides() != ItemOverrides.EMPTY || nativeModels.contains(key))
            return null;
        Mesh mesh = meshes.get(key);
        if (mesh == null) {
            // The capture renders the stack with a fresh pose and zero light and overlay. Stored
            // positions therefore hold only the display-context transform, and stored lightmap
            // values hold only what the quads add themselves; the live values are applied at
            // replay.
            Capture capture = new Capture();
            PoseStack transformPose = new PoseStack();
            itemRenderer.render(stack, context, false, transformPose, capture, 0, 0, resolved);
            if (!capture.supported()) {
                nativeModels.add(key);
                return null;
            }
            mesh = capture.finish(resolved);
            // A mesh larger than the whole budget could never fit, so it is marked native rather
            // than emptying the cache.
            if (mesh.vertices > MAX_VERTICES) {
                nativeModels.add(key);
                return null;
            }
            // Evict least recently used meshes until the new one fits.
            while (vertices + mesh.vertices > MAX_VERTICES && !meshes.isEmpty()) {
                var eldest = meshes.entrySet().iterator();
                vertices -= eldest.next().getValue().vertices;
                eldest.remove();
            }
            meshes.put(key, mesh);
            vertices += mesh.vertices;
        }
        return mesh;
    }

    /**
     * The display context is part of the key because its transform is baked into the captured
     * positions.
     */
    private record ModelKey(BakedModel model, ItemDisplayContext context) {}
    private record Mesh(List<Part> parts, int vertices, Bounds bounds) {
        /**
         * Stops at the first sprite ClawRenderCompatibility refuses, so later sprites are not
         * passed to it.
         */
        boolean markSpritesActive() {
            for (Part part : parts) for (var sprite : part.sprites)
                if (!ClawRenderCompatibility.markSpriteActive(sprite)) return false;
            return true;
        }

        void render(ItemStack stack, PoseStack poses, MultiBufferSource buffers,
                    int light, int overlay, boolean cullFromEye) {
            PoseStack.Pose output = poses.last();
            Vector3f out = new Vector3f(), transformedNormal = new Vector3f();
            // Model-view times the pose maps captured positions into view space, where the eye
            // sits at the origin.
            Matrix4f meshToView = new Matrix4f(RenderSystem.getModelViewMatrix()).mul(output.pose());
            // A negative determinant means the combined transform mirrors space, which flips which
            // side of each face plane is toward the eye; eyeSide carries that sign into
            // visibleFrom.
            float eyeSide = Math.signum(meshToView.determinant3x3());
            // Inverting the matrix and transforming the origin gives the eye position in captured
            // space, so visibility is tested against the captured planes without transforming
            // them. The inversion overwrites meshToView, which is not used again.
            var origin = meshToView.invert().transformPosition(0, 0, 0, new Vector3f());
            // Culling applies when it was requested and no shadow pass is running.
            boolean cullHiddenQuads = cullFromEye && !ClawRenderCompatibility.isRenderingShadowPass();
            for (Part part : parts) {
                VertexConsumer target = buffers.getBuffer(part.type);
                float[] data = part.data;
                int[] colors = part.colors, emission = part.emission;
                // The visible list is shared with the part's FilteredModel and refilled on every
                // call, so the cached Mesh holds it only as scratch space between calls.
                if (ClawRenderCompatibility.supportsBulkWriting(target)) {
                    /* Submit the visible quads through the vanilla item path, using the
                     * transform captured with them. */
                    part.visible.clear();
                    for (int quad = 0; quad < part.quads.size(); quad++)
                        if (!cullHiddenQuads || part.visibleFrom(quad, origin, eyeSide)) part.visible.add(part.quads.get(quad));
                    poses.pushPose();
                    // renderModelLists transforms the raw quads itself, so the transform seen at
                    // capture time is applied again on top of the current pose.
                    poses.mulPose(part.transform);
                    Minecraft.getInstance().getItemRenderer().renderModelLists(part.filteredModel, stack, light,
                            overlay, poses, target);
                    poses.popPose();
                    continue;
                }
                // Each vertex takes eight floats (position, UV, then normal), and four consecutive
                // vertices make one quad.
                for (int source = 0, vertex = 0; source < data.length; source += 8, vertex++) {
                    // Culling is decided at a quad's first vertex; adding 24 floats and 3 vertices
                    // here, plus the loop's own step, skips all four vertices (32 floats).
                    if (vertex % 4 == 0 && cullHiddenQuads && !part.visibleFrom(vertex / 4, origin, eyeSide)) {
                        source += 24;
                        vertex += 3;
                        continue;
                    }
                    output.pose().transformPosition(data[source], data[source + 1], data[source + 2], out);
                    // Element 7 of each vertex in the baked quad's int data is its packed normal;
                    // when its low 24 bits are nonzero the captured normal goes through the normal
                    // matrix directly, otherwise through Pose.transformNormal.
                    int quadNormal = part.quads.get(vertex / 4).getVertices()[(vertex % 4) * 8 + 7];
                    if ((quadNormal & 0xFFFFFF) != 0)
                        output.normal().transform(data[source + 5], data[source + 6], data[source + 7], transformedNormal);
                    else output.transformNormal(data[source + 5], data[source + 6], data[source + 7], transformedNormal);
                    // Each 16-bit half of the lightmap, block light low and sky light high, takes
                    // the larger of the live and captured values: live 0x00F00050 with captured
                    // 0x000000F0 gives 0x00F000F0.
                    int combinedLight = Math.max(light & 0xFFFF, emission[vertex] & 0xFFFF)
                            | Math.max(light >>> 16, emission[vertex] >>> 16) << 16;
                    target.addVertex(out.x, out.y, out.z, colors[vertex],
                            data[source + 3], data[source + 4], overlay, combinedLight,
                            transformedNormal.x, transformedNormal.y, transformedNormal.z);
                }
            }
        }
    }

    /**
     * planes holds four floats per quad (normal x, y, z, then offset) or is null for layers
     * without culling; visible is the same list that filteredModel returns.
     */
    private record Part(RenderType type, float[] data, int[] colors, int[] emission,
                        float[] planes, List<BakedQuad> quads, Matrix4f transform, List<BakedQuad> visible,
                        List<TextureAtlasSprite> sprites,
                        BakedModel filteredModel) {
        /**
         * The eye's signed distance from the quad's plane, times eyeSide, must be at least -1e-5.
         * With normal (0,0,1), offset 0.5 and eyeSide 1, an eye at z = 2 gives 1.5 and the quad is
         * drawn, while an eye at z = 0 gives -0.5 and the quad is skipped. A zero plane gives 0
         * and is always drawn.
         */
        boolean visibleFrom(int quad, Vector3f origin, float eyeSide) {
            if (planes == null) return true;
            int i = quad * 4;
            return eyeSide * (planes[i] * origin.x + planes[i + 1] * origin.y
                    + planes[i + 2] * origin.z - planes[i + 3]) >= -1.0e-5f;
        }
    }

    /**
     * Serves every visible quad as unculled and nothing for named sides, so each captured quad is
     * submitted once, whichever side it came from.
     */
    private static final class FilteredModel extends BakedModelWrapper<BakedModel> {
        private final List<BakedQuad> visible;
        FilteredModel(BakedModel original, List<BakedQuad> visible) {
            super(original);
            this.visible = visible;
        }
        @Override public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) {
            return side == null ? visible : List.of();
        }
    }

    /**
     * Hands out one Collector per render type, kept in the order the renderer first asked for
     * them.
     */
    private static final class Capture implements MultiBufferSource {
        private final Map<RenderType, Collector> parts = new LinkedHashMap<>();
        @Override public VertexConsumer getBuffer(RenderType type) {
            return parts.computeIfAbsent(type, ignored -> new Collector());
        }
        /**
         * Accepts only when every collector stayed supported, saw at least one bulk quad and holds
         * exactly four vertices per recorded quad, which rejects vertices written outside
         * putBulkData.
         */
        boolean supported() {
            return !parts.isEmpty() && parts.values().stream().allMatch(part -> part.supported
                    && part.transform != null && part.size == part.quads.size() * 4);
        }
        /**
         * Bounds span every vertex of every part; supported() guarantees at least one vertex, so
         * no infinity survives.
         */
        Mesh finish(BakedModel original) {
            List<Part> meshParts = new ArrayList<>(); int total = 0;
            float minX = Float.POSITIVE_INFINITY, minY = minX, minZ = minX;
            float maxX = Float.NEGATIVE_INFINITY, maxY = maxX, maxZ = maxX;
            for (var entry : parts.entrySet()) {
                Collector part = entry.getValue();
                for (int vertex = 0; vertex < part.size; vertex++) {
                    int at = vertex * 8;
                    minX = Math.min(minX, part.data[at]); maxX = Math.max(maxX, part.data[at]);
                    minY = Math.min(minY, part.data[at + 1]); maxY = Math.max(maxY, part.data[at + 1]);
                    minZ = Math.min(minZ, part.data[at + 2]); maxZ = Math.max(maxZ, part.data[at + 2]);
                }
                /* Only these layers get face planes for culling; a quad whose four corners are
                 * degenerate or not coplanar keeps a zero plane and is always drawn. */
                RenderType type = entry.getKey(); RenderType itemSolid = NeoForgeRenderTypes.ITEM_LAYERED_SOLID.get();
                boolean cullFaces = type == itemSolid || type == NeoForgeRenderTypes.ITEM_LAYERED_CUTOUT.get()
                        || type == NeoForgeRenderTypes.ITEM_LAYERED_CUTOUT_MIPPED.get()
                        || type == NeoForgeRenderTypes.ITEM_LAYERED_TRANSLUCENT.get()
                        || type == Sheets.cutoutBlockSheet();
                // part.size floats give four per quad, since each quad has four vertices.
                float[] planes = cullFaces ? new float[part.size] : null;
                if (planes != null) {
                    Vector3f a = new Vector3f(), b = new Vector3f();
                    for (int quad = 0; quad < part.size / 4; quad++) {
                        // v is the first float of the quad's first vertex (32 floats per quad),
                        // and p is the quad's slot in planes.
                        int v = quad * 8 * 4, p = quad * 4;
                        // These are the edges from corner 0 to corners 1 and 2; their cross
                        // product, written into b, is the face normal.
                        a.set(part.data[v + 8] - part.data[v], part.data[v + 9] - part.data[v + 1],
                                part.data[v + 10] - part.data[v + 2]);
                        b.set(part.data[v + 16] - part.data[v], part.data[v + 17] - part.data[v + 1],
                                part.data[v + 18] - part.data[v + 2]);
                        a.cross(b, b);
                        if (b.lengthSquared() < 1.0e-16f) continue;
                        b.normalize();
                        float plane = b.x * part.data[v] + b.y * part.data[v + 1] + b.z * part.data[v + 2];
                        // Corner 3 must lie within 1e-5 of the plane through the first three
                        // corners, or the quad keeps a zero plane.
                        float corner3Offset = b.x * part.data[v + 24] + b.y * part.data[v + 25] + b.z * part.data[v + 26];
                        if (Math.abs(corner3Offset - plane) > 1.0e-5f) continue;
                        planes[p] = b.x;
                        planes[p + 1] = b.y;
                        planes[p + 2] = b.z;
                        planes[p + 3] = plane;
                    }
                }
                List<BakedQuad> visible = new ArrayList<>(part.quads.size());
                // Arrays are trimmed to the used length, dropping the collector's growth slack.
                meshParts.add(new Part(type, Arrays.copyOf(part.data, part.size * 8),
                        Arrays.copyOf(part.colors, part.size), Arrays.copyOf(part.emission, part.size), planes,
                        List.copyOf(part.quads), part.transform, visible, List.copyOf(part.sprites),
                        new FilteredModel(original, visible)));
                total += part.size;
            }
            return new Mesh(List.copyOf(meshParts), total, new Bounds(minX, minY, minZ, maxX, maxY, maxZ));
        }
    }

    private static final class Collector implements VertexConsumer {
        private final List<BakedQuad> quads = new ArrayList<>();
        private final Set<TextureAtlasSprite> sprites = new HashSet<>();
        /**
         * transform is the first pose seen; supported goes false on a tinted quad or on any later
         * pose that differs.
         */
        private Matrix4f transform; private boolean supported = true;
        /**
         * Eight floats per vertex, starting with room for 1024 vertices.
         */
        private float[] data = new float[1024 * 8];
        private int[] colors = new int[1024], emission = new int[1024]; private int size;
        @Override public void putBulkData(PoseStack.Pose pose, BakedQuad quad, float r, float g, float b,
                                          float a, int light, int overlay, boolean readAlpha) {
            quads.add(quad); sprites.add(quad.getSprite());
            if (transform == null) transform = new Matrix4f(pose.pose());
            if (quad.isTinted() || !transform.equals(pose.pose())) supported = false;
            // The default implementation writes the quad's vertices back into this collector
            // through addVertex and the setters.
            VertexConsumer.super.putBulkData(pose, quad, r, g, b, a, light, overlay, readAlpha);
        }
        @Override public VertexConsumer addVertex(float x, float y, float z) {
            // All three arrays double together (1024, 2048, ...) so a vertex index stays valid in
            // each.
            if (size == colors.length) {
                colors = Arrays.copyOf(colors, colors.length * 2);
                emission = Arrays.copyOf(emission, emission.length * 2);
                data = Arrays.copyOf(data, data.length * 2);
            }
            // The setters below write to index size - 1, so each must follow the addVertex that
            // opened its vertex.
            int at = size++ * 8; data[at] = x; data[at + 1] = y; data[at + 2] = z; return this;
        }
        @Override public VertexConsumer setColor(int r, int g, int b, int a) {
            // Packed as ARGB, with alpha in the top byte.
            colors[size - 1] = a << 24 | r << 16 | g << 8 | b; return this;
        }
        @Override public VertexConsumer setUv(float u, float v) {
            int at = (size - 1) * 8; data[at + 3] = u; data[at + 4] = v; return this;
        }
        /**
         * Overlay coordinates are dropped because the overlay is supplied again at replay.
         */
        @Override public VertexConsumer setUv1(int u, int v) { return this; }
        /**
         * Block light goes in the low 16 bits and sky light in the high 16, the layout that replay
         * compares against.
         */
        @Override public VertexConsumer setUv2(int u, int v) { emission[size - 1] = u | v << 16; return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) {
            int at = (size - 1) * 8; data[at + 5] = x; data[at + 6] = y; data[at + 7] = z; return this;
        }
    }
}
