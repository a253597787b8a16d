/*
 * Caches GUI renderings of custom display boxes as retained GPU vertex buffers, so repeated item
 * draws replay uploaded meshes instead of rebuilding vertices. On a cache miss, render sends
 * CustomDisplayBoxRenderer's output through Capture, whose per-RenderType bridges upload each
 * flushed batch into a VertexBuffer. The result becomes an Entry keyed by the box data and the
 * pose without its translation. On a hit, Entry replays each Part by pushing a dummy quad through
 * ReplayType, whose draw restores the original render state and draws the retained buffer shifted
 * by the caller's translation. At most one entry is built per frame, and keys that cannot be
 * cached are remembered so they go straight to the normal renderer.
 */
package local.japanesearcades.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.SequencedMap;
import java.util.Set;

import local.japanesearcades.CustomDisplayBoxData;
import local.japanesearcades.JapaneseArcades;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterRenderBuffersEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

final class CustomDisplayBoxGuiCache {
    /**
     * Caps both maps: ENTRIES is trimmed by makeRoom before each upload, and NATIVE is trimmed by
     * rememberNative after each insert.
     */
    private static final int MAX_ENTRIES = 64;
    /**
     * Byte budget of 32 MiB, shared by all uploaded entries and also applied to a single capture's
     * counted and flushed sizes.
     */
    private static final long MAX_BYTES = 32L * 1024 * 1024;
    /**
     * Limit on the number of distinct render types and uploaded parts within one capture.
     */
    private static final int MAX_RUNS = 128;
    /**
     * Access-ordered, so get moves a hit to the end and the first iterated entry is the least
     * recently used, which makeRoom evicts first.
     */
    private static final Map<Key, Entry> ENTRIES = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Keys that must use the normal item renderer, held as a set in map form with the same
     * oldest-first trimming.
     */
    private static final Map<Key, Boolean> NATIVE = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Vanilla's fixed per-RenderType buffers as read from the registration event; null disables
     * the cache entirely.
     */
    private static SequencedMap<RenderType, ByteBufferBuilder> fixedBuffers;
    /**
     * Sum of the bytes of all entries in ENTRIES, updated on every put, eviction and replay
     * failure.
     */
    private static long uploadedBytes;
    /**
     * Set when a miss starts a capture and cleared at the start of each frame, so at most one new
     * entry is built per frame.
     */
    private static boolean builtThisFrame;
    private static boolean warned;
    /**
     * The replay source and its allocator are created lazily by Entry.render, kept apart from
     * vanilla's buffers, and released by clear.
     */
    private static ByteBufferBuilder replayAllocator;
    private static MultiBufferSource.BufferSource replayBuffers;

    /**
     * The matrices are fresh copies, so later pose changes cannot alter a stored key, and JOML
     * compares them by value, so identical linear transforms at different screen positions share
     * one entry.
     */
    private record Key(CustomDisplayBoxData data, Matrix4f linear, Matrix3f normal, boolean shaderTransparency) {
    }

    private CustomDisplayBoxGuiCache() {
    }

    /**
     * Reads the event's private renderBuffers map by reflection; any failure leaves fixedBuffers
     * null, which makes render always return false.
     */
    static void registerBuffers(RegisterRenderBuffersEvent event) {
        try {
            Field field = RegisterRenderBuffersEvent.class.getDeclaredField("renderBuffers");
            field.setAccessible(true);
            fixedBuffers = (SequencedMap<RenderType, ByteBufferBuilder>) field.get(event);
        } catch (ReflectiveOperationException | RuntimeException unavailable) {
            fixedBuffers = null;
        }
    }

    static void clear() {
        // Entries own GPU buffers, so when this is called from another thread the clear is queued
        // to run on the render thread instead.
        if (!RenderSystem.isOnRenderThread()) {
            RenderSystem.recordRenderCall(CustomDisplayBoxGuiCache::clear);
            return;
        }
        for (Entry entry : ENTRIES.values()) {
            entry.close();
        }
        ENTRIES.clear();
        NATIVE.clear();
        uploadedBytes = 0;
        builtThisFrame = false;
        // Resetting warned lets a later failure be logged again after a clear.
        warned = false;
        if (replayAllocator != null) {
            replayAllocator.close();
        }
        replayAllocator = null;
        replayBuffers = null;
    }

    /**
     * Returns true when the box was drawn from the cache and false when the caller must use the
     * normal renderer. The guard accepts only the plain GUI case: the main buffer source of its
     * exact class, no foil, full-bright light, no overlay, orthographic Z sorting, no shadow pass,
     * and a finite affine pose whose last row is 0, 0, 0, 1. This matters because only the
     * translation column is stripped from the key and reapplied at replay.
     */
    static boolean render(ItemStack stack, CustomDisplayBoxData data, PoseStack poses,
                          MultiBufferSource buffers, int light, int overlay) {
        Minecraft mc = Minecraft.getInstance();
        if (fixedBuffers == null || stack.hasFoil() || light != LightTexture.FULL_BRIGHT || overlay != OverlayTexture.NO_OVERLAY
                || buffers != mc.renderBuffers().bufferSource()
                || buffers.getClass() != MultiBufferSource.BufferSource.class
                || ClawRenderCompatibility.isRenderingShadowPass()
                || RenderSystem.getVertexSorting() != VertexSorting.ORTHOGRAPHIC_Z
                || !poses.last().pose().isFinite() || !poses.last().normal().isFinite()
                || poses.last().pose().m03() != 0.0f || poses.last().pose().m13() != 0.0f
                || poses.last().pose().m23() != 0.0f || poses.last().pose().m33() != 1.0f) return false;
        // Keeps rotation and scale but zeroes the translation, so a pose translated by (40, 60,
        // 100) gives the same key as one translated by (8, 8, 100).
        Matrix4f linear = new Matrix4f(poses.last().pose()).setTranslation(0, 0, 0);
        Key key = new Key(data, linear, new Matrix3f(poses.last().normal()), Minecraft.useShaderTransparency());
        Entry entry = ENTRIES.get(key);
        if (entry == null) {
            // A second miss in the same frame, or a key already marked native, falls back without
            // capturing.
            if (builtThisFrame || NATIVE.containsKey(key)) return false;
            builtThisFrame = true;
            try {
                Set<TextureAtlasSprite> sprites = eligibleSprites(data);
                if (sprites == null) {
                    rememberNative(key);
                    return false;
                }
                // Kept so the finally below can pop every level the renderer pushed, even when
                // draw throws partway through.
                PoseStack.Pose caller = poses.last();
                try (Capture capture = new Capture()) {
                    poses.pushPose();
                    // Captures with zero translation on a pushed copy, matching the
                    // translation-free key.
                    poses.last().pose().setTranslation(0, 0, 0);
                    try {
                        CustomDisplayBoxRenderer.draw(data, poses, capture, light, overlay, false);
                    } finally {
                        while (poses.last() != caller) poses.popPose();
                    }
                    // finish flushes the capture; on success the VertexBuffers pass to the entry,
                    // and otherwise Capture.close frees them.
                    entry = capture.finish(sprites);
                }
                ENTRIES.put(key, entry);
                uploadedBytes += entry.bytes;
            } catch (UnsupportedCapture unsupported) {
                rememberNative(key);
                return false;
            } catch (RuntimeException | LinkageError failure) {
                rememberNative(key);
                warn(failure);
                return false;
            }
        }
        // If any sprite is refused, this call falls back, but the entry stays cached for later
        // calls.
        if (!entry.markSpritesActive()) return false;
        try {
            // Flush the vanilla batch so the replayed mesh draws after already-queued quads.
            // The cached mesh holds only the linear transform; the pose's translation is applied at replay.
            mc.renderBuffers().bufferSource().endBatch();
            entry.render(poses.last().pose());
            return true;
        } catch (RuntimeException | LinkageError failure) {
            // A failed replay drops the entry, restores the byte count and marks the key native so
            // it is not retried.
            ENTRIES.remove(key);
            uploadedBytes -= entry.bytes;
            entry.close();
            rememberNative(key);
            warn(failure);
            return false;
        }
    }

    private static void rememberNative(Key key) {
        // Trims oldest first back to MAX_ENTRIES; the containsKey lookups in render do not refresh
        // a key's position.
        NATIVE.put(key, Boolean.TRUE);
        while (NATIVE.size() > MAX_ENTRIES) NATIVE.remove(NATIVE.keySet().iterator().next());
    }

    /**
     * Evicts least recently used entries until one more entry fits and the cached bytes plus the
     * given bytes fit in MAX_BYTES. Capture passes its running total plus the next part: with 30
     * MiB cached, 1 MiB already captured and a 2 MiB part, the 33 MiB exceeds 32 MiB, so entries
     * are dropped until the cache holds at most 29 MiB. The loop stops when ENTRIES is empty, even
     * if the budget still fails.
     */
    private static void makeRoom(long bytes) {
        while (!ENTRIES.isEmpty() && (ENTRIES.size() >= MAX_ENTRIES || uploadedBytes + bytes > MAX_BYTES)) {
            Iterator<Map.Entry<Key, Entry>> oldest = ENTRIES.entrySet().iterator();
            Entry evicted = oldest.next().getValue();
            oldest.remove();
            uploadedBytes -= evicted.bytes;
            evicted.close();
        }
    }

    /**
     * Logs only the first failure until clear resets the flag.
     */
    private static void warn(Throwable failure) {
        if (!warned) {
            warned = true;
            JapaneseArcades.LOGGER.warn("Display box GUI cache unavailable; using the normal item renderer", failure);
        }
    }

    /**
     * Collects every sprite the cached mesh can sample: from the retained item, from the contained
     * item when it differs from the retained one, and from the shell model's quads for every
     * render type and face slot. Returns null when the box cannot be cached, meaning an ineligible
     * item, a shell with a custom renderer or overrides, a missing-texture sprite, or a sprite
     * refused by ClawRenderCompatibility.markSpriteActive. The result is an unmodifiable copy.
     */
    private static Set<TextureAtlasSprite> eligibleSprites(CustomDisplayBoxData data) {
        Set<TextureAtlasSprite> sprites = new LinkedHashSet<>();
        ItemStack retained = data.retainedItem();
        if (!retained.isEmpty() && !collectItemSprites(retained, sprites)) return null;
        ItemStack contained = data.containedItem();
        if (!contained.isEmpty() && !ItemStack.isSameItemSameComponents(contained, retained)
                && !collectItemSprites(contained, sprites)) return null;
        Minecraft mc = Minecraft.getInstance();
        BakedModel shell = mc.getModelManager().getModel(CustomDisplayBoxRenderer.SHELL);
        if (shell.isCustomRenderer() || shell.getOverrides() != ItemOverrides.EMPTY) return null;
        BlockState state = JapaneseArcades.CUSTOM_DISPLAY_BOX.get().defaultBlockState();
        // The random source is reseeded to 42 before each face query, so every face sees the same
        // sequence.
        RandomSource random = RandomSource.create(42L);
        for (RenderType layer : shell.getRenderTypes(state, random, ModelData.EMPTY)) {
            // Side -1 stands for the null direction, meaning quads not culled by any face,
            // followed by the six Direction values.
            for (int side = -1; side < 6; side++) {
                random.setSeed(42L);
                for (BakedQuad quad : shell.getQuads(state, side < 0 ? null : Direction.values()[side], random, ModelData.EMPTY, layer)) {
                    sprites.add(quad.getSprite());
                }
            }
        }
        for (TextureAtlasSprite sprite : sprites) if ((sprite.contents().name().equals(MissingTextureAtlasSprite.getLocation()) || !ClawRenderCompatibility.markSpriteActive(sprite))) return null;
        return Set.copyOf(sprites);
    }

    /**
     * Adds the sprites of a stack's model to the set, and returns false if the stack cannot be
     * cached. Only non-foil BlockItems registered under the japanesearcades namespace qualify.
     * Every render pass must also have no custom renderer, no overrides and no tinted quads; the
     * set may already hold some sprites when false is returned.
     */
    private static boolean collectItemSprites(ItemStack stack, Set<TextureAtlasSprite> sprites) {
        if (!(stack.getItem() instanceof BlockItem) || stack.hasFoil()
                || !BuiltInRegistries.ITEM.getKey(stack.getItem()).getNamespace().equals("japanesearcades")) return false;
        BakedModel model = CabinetInventoryModels.full(Minecraft.getInstance().getItemRenderer().getItemModelShaper().getItemModel(stack));
        if (model.isCustomRenderer() || model.getOverrides() != ItemOverrides.EMPTY) return false;
        RandomSource random = RandomSource.create(42L);
        for (BakedModel pass : model.getRenderPasses(stack, true)) {
            if (pass.isCustomRenderer() || pass.getOverrides() != ItemOverrides.EMPTY) return false;
            for (int side = -1; side < 6; side++) {
                random.setSeed(42L);
                for (BakedQuad quad : pass.getQuads(null, side < 0 ? null : Direction.values()[side], random)) {
                    if (quad.isTinted()) return false;
                    sprites.add(quad.getSprite());
                }
            }
        }
        return true;
    }

    /**
     * One cached box: a Part for each captured flush in flush order, plus the sprites it samples
     * and its byte size counted against MAX_BYTES.
     */
    private static final class Entry implements AutoCloseable {
        private final List<Part> parts;
        private final Set<TextureAtlasSprite> sprites;
        private final long bytes;

        Entry(List<Part> parts, Set<TextureAtlasSprite> sprites, long bytes) {
            this.parts = parts;
            this.sprites = sprites;
            this.bytes = bytes;
        }

        /**
         * Every sprite must be accepted by ClawRenderCompatibility.markSpriteActive before each
         * replay; the check stops at the first refusal.
         */
        boolean markSpritesActive() {
            for (TextureAtlasSprite sprite : sprites) if (!ClawRenderCompatibility.markSpriteActive(sprite)) return false;
            return true;
        }

        /**
         * Replays each part in capture order through replayBuffers. The caller's translation
         * column is stored in the part's ReplayType. Then one dummy quad of four vertices makes
         * the batch non-empty, so endBatch calls ReplayType.draw. Failures inside draw are stored
         * on the type and rethrown here once the batch has ended.
         */
        void render(Matrix4f caller) {
            if (replayBuffers == null) {
                // The small allocator only ever holds one four-vertex position quad at a time.
                replayAllocator = new ByteBufferBuilder(256);
                replayBuffers = MultiBufferSource.immediate(replayAllocator);
            }
            for (Part part : parts) {
                part.replay.x = caller.m30();
                part.replay.y = caller.m31();
                part.replay.z = caller.m32();
                // Cleared first, so a failure from an earlier replay is not rethrown.
                part.replay.failure = null;
                VertexConsumer trigger = replayBuffers.getBuffer(part.replay);
                for (int i = 0; i < VertexFormat.Mode.QUADS.primitiveLength; i++) {
                    trigger.addVertex(0, 0, 0);
                }
                replayBuffers.endBatch();
                if (part.replay.failure != null) throw new IllegalStateException("GUI mesh replay failed", part.replay.failure);
            }
        }

        @Override
        public void close() {
            // Releases the GPU buffers; called on eviction, on replay failure and by clear.
            for (Part part : parts) part.buffer.close();
        }
    }

    /**
     * One uploaded mesh tied to the RenderType whose state it needs, with its ReplayType reused
     * for every replay.
     */
    private static final class Part {
        private final RenderType type;
        private final VertexBuffer buffer;
        private final ReplayType replay;

        Part(RenderType type, VertexBuffer buffer) {
            this.type = type;
            this.buffer = buffer;
            replay = new ReplayType(type, buffer);
        }
    }

    /** Retained VBO drawn through Minecraft's already-selected GUI state for this exact RenderType. */
    private static final class ReplayType extends RenderType {
        /**
         * The captured type whose setup and clear state wrap the retained draw.
         */
        private final RenderType original;
        private final VertexBuffer retained;
        /**
         * Translation of the current caller, written by Entry.render just before each replay.
         */
        private float x;
        private float y;
        private float z;
        /**
         * Set instead of thrown because draw runs inside endBatch; Entry.render checks and
         * rethrows it.
         */
        private Throwable failure;

        ReplayType(RenderType original, VertexBuffer retained) {
            super("japanesearcades_gui_replay", DefaultVertexFormat.POSITION, VertexFormat.Mode.QUADS,
                    256, false, false, () -> {}, () -> {});
            this.original = original;
            this.retained = retained;
        }

        @Override
        public void draw(MeshData trigger) {
            // The dummy mesh is closed unused. The retained buffer is drawn with the model-view
            // matrix translated by the caller's offset and with the shader chosen by the
            // original's state. The nested finally blocks clear that state and unbind the buffer
            // even when the draw fails.
            try {
                trigger.close();
                try {
                    original.setupRenderState();
                    try {
                        Matrix4f view = new Matrix4f(RenderSystem.getModelViewMatrix()).translate(x, y, z);
                        ShaderInstance shader = RenderSystem.getShader();
                        // No shader after setup means the state cannot be replayed; the catch
                        // below stores this exception as failure.
                        if (shader == null) throw new UnsupportedCapture();
                        retained.bind();
                        retained.drawWithShader(view, RenderSystem.getProjectionMatrix(), shader);
                    } finally {
                        original.clearRenderState();
                    }
                } finally {
                    VertexBuffer.unbind();
                }
            } catch (RuntimeException | LinkageError unavailable) {
                failure = unavailable;
            }
        }
    }

    /**
     * MultiBufferSource handed to the display box renderer during a miss. Each requested
     * RenderType is replaced by a CaptureType bridge whose draw uploads the flushed mesh instead
     * of drawing it. Vertices pass through Counted so memory is bounded before upload. Types that
     * vanilla keeps in fixed buffers get their own allocators, and all others share one.
     */
    private static final class Capture implements MultiBufferSource, AutoCloseable {
        private final Map<RenderType, CaptureType> types = new HashMap<>();
        private final SequencedMap<RenderType, ByteBufferBuilder> localFixed = new LinkedHashMap<>();
        private final Map<RenderType, ByteBufferBuilder> fixedAllocators = new HashMap<>();
        private final ByteBufferBuilder shared = new ByteBufferBuilder(4096);
        private final MultiBufferSource.BufferSource source = MultiBufferSource.immediateWithBuffers(localFixed, shared);
        private final List<Part> parts = new ArrayList<>();
        /**
         * Worst-case bytes estimated while vertices are written, checked in Counted before each
         * vertex is recorded.
         */
        private long maximumBytes;
        /**
         * Bytes actually uploaded by this capture, which become the entry's size.
         */
        private long bytes;
        private boolean unsupported;
        /**
         * Set once finish hands the parts to an Entry, so close leaves their buffers alive.
         */
        private boolean transferred;
        private Throwable failure;

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            // Only quad meshes in the two listed formats are captured; anything else, or any
            // request after a rejected flush, aborts the capture.
            if (unsupported || type.mode() != VertexFormat.Mode.QUADS
                    || (!type.format().equals(DefaultVertexFormat.NEW_ENTITY)
                    && !type.format().equals(DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP))) throw new UnsupportedCapture();
            CaptureType bridge = types.get(type);
            if (bridge == null) {
                if (types.size() >= MAX_RUNS) throw new UnsupportedCapture();
                bridge = new CaptureType(type);
                types.put(type, bridge);
                // A type that vanilla buffers separately gets its own allocator. localFixed is
                // then refilled in place, in vanilla's fixed-buffer order, mapping each bridge to
                // its allocator, because that map object is the one the source was built on.
                if (fixedBuffers.containsKey(type)) {
                    fixedAllocators.put(type, new ByteBufferBuilder(4096));
                    localFixed.clear();
                    for (RenderType fixedType : fixedBuffers.keySet()) {
                        ByteBufferBuilder allocator = fixedAllocators.get(fixedType);
                        if (allocator != null) localFixed.put(types.get(fixedType), allocator);
                    }
                }
            }
            // Each request returns a new Counted wrapper over the bridge's consumer, sized by the
            // requested format.
            return new Counted(source.getBuffer(bridge), type.format().getVertexSize());
        }

        /**
         * Flushes all pending batches so every bridge uploads. A stored upload failure surfaces as
         * IllegalStateException, which render logs. A rejected flush, or no parts at all, surfaces
         * as UnsupportedCapture, which render handles without logging.
         */
        Entry finish(Set<TextureAtlasSprite> sprites) {
            source.endBatch();
            if (failure != null) throw new IllegalStateException("GUI mesh capture failed", failure);
            if (unsupported || parts.isEmpty()) throw new UnsupportedCapture();
            Entry entry = new Entry(List.copyOf(parts), sprites, bytes);
            transferred = true;
            return entry;
        }

        @Override
        public void close() {
            if (!transferred) for (Part part : parts) part.buffer.close();
            // Allocators are always freed here; only the VertexBuffers change owner.
            for (ByteBufferBuilder allocator : fixedAllocators.values()) allocator.close();
            shared.close();
        }

        /**
         * Bridge that mirrors the original's format, mode, crumbling and sort flags but has no-op
         * state, so the source batches vertices as it would for the original and hands the
         * finished mesh here.
         */
        private final class CaptureType extends RenderType {
            private final RenderType original;

            CaptureType(RenderType original) {
                super("japanesearcades_gui_capture", original.format(), original.mode(),
                        4096, original.affectsCrumbling(), original.sortOnUpload(),
                        () -> {}, () -> {});
                this.original = original;
            }

            @Override
            public void draw(MeshData mesh) {
                MeshData.DrawState state = mesh.drawState();
                // Uploaded size is vertex bytes plus index bytes; for example, 400 vertices of 36
                // bytes with 600 two-byte indices give 14,400 + 1,200 = 15,600.
                long size = mesh.vertexBuffer().remaining() + (long) state.indexCount() * state.indexType().bytes;
                // A rejected mesh is closed and marks the capture unsupported instead of throwing,
                // since this runs inside endBatch.
                if (unsupported || !state.format().equals(original.format()) || parts.size() >= MAX_RUNS || bytes + size > MAX_BYTES) {
                    mesh.close();
                    unsupported = true;
                    return;
                }
                try {
                    // Evicts cached entries so the cache total, plus this capture's bytes so far
                    // and this mesh, fits the limits.
                    makeRoom(bytes + size);
                    VertexBuffer buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
                    // The part is added before upload, so Capture.close frees the buffer even when
                    // the upload throws.
                    parts.add(new Part(original, buffer));
                    buffer.bind();
                    buffer.upload(mesh);
                    bytes += size;
                } catch (RuntimeException | LinkageError unavailable) {
                    mesh.close();
                    unsupported = true;
                    failure = unavailable;
                } finally {
                    VertexBuffer.unbind();
                }
            }
        }

        /**
         * Forwards every vertex attribute unchanged; only addVertex adds accounting.
         */
        private final class Counted implements VertexConsumer {
            private final VertexConsumer delegate;
            private final int vertexSize;

            Counted(VertexConsumer delegate, int vertexSize) {
                this.delegate = delegate;
                this.vertexSize = vertexSize;
            }

            @Override
            public VertexConsumer addVertex(float x, float y, float z) {
                // Bounds the vertex and index bytes before the vertex is recorded.
                maximumBytes += vertexSize + 6L;
                // Each vertex adds its size plus 6 bytes, which is one quad's six 4-byte indices
                // spread over its four vertices. A 32-byte vertex therefore counts as 38, so about
                // 883,000 vertices fit in 32 MiB.
                if (maximumBytes > MAX_BYTES) throw new UnsupportedCapture();
                delegate.addVertex(x, y, z);
                return this;
            }

            @Override
            public VertexConsumer setColor(int r, int g, int b, int a) {
                delegate.setColor(r, g, b, a);
                return this;
            }

            @Override
            public VertexConsumer setUv(float u, float v) {
                delegate.setUv(u, v);
                return this;
            }

            @Override
            public VertexConsumer setUv1(int u, int v) {
                delegate.setUv1(u, v);
                return this;
            }

            @Override
            public VertexConsumer setUv2(int u, int v) {
                delegate.setUv2(u, v);
                return this;
            }

            @Override
            public VertexConsumer setNormal(float x, float y, float z) {
                delegate.setNormal(x, y, z);
                return this;
            }
        }
    }

    /**
     * Control-flow exception with no message, cause, suppression or stack trace, thrown to mean
     * the box should use the normal renderer.
     */
    private static final class UnsupportedCapture extends RuntimeException {
        UnsupportedCapture() {
            super(null, null, false, false);
        }
    }

    /**
     * Registered automatically on the client for the japanesearcades mod id.
     */
    @EventBusSubscriber(modid = "japanesearcades", value = Dist.CLIENT)
    public static final class Events {
        private Events() {
        }

        @SubscribeEvent
        public static void frame(RenderFrameEvent.Pre event) {
            // Runs before each frame, so the next miss may build a new entry.
            builtThisFrame = false;
        }

        @SubscribeEvent
        public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
            // Drops all cached buffers and remembered keys when the client player logs out.
            clear();
        }
    }
}
