/*
 * Detects Iris and Sodium once, when the class loads, and turns their optional API entry points
 * into method handles found by reflection. Each query falls back to a fixed answer when its handle
 * is missing. A lookup failure leaves the handle null. A call failure clears the handle, so later
 * calls take the fallback without trying again. VirtualMachineError and ThreadDeath are rethrown
 * rather than absorbed.
 */
package local.japanesearcades.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.neoforged.fml.ModList;

/**
 * Initializes optional Iris and Sodium integrations without making either mandatory.
 */
final class ClawRenderCompatibility {
    /**
     * These flags must be declared before the handle fields, because static initializers run in
     * text order and the resolvers read them.
     */
    private static final boolean IRIS_PRESENT = ModList.get().isLoaded("iris");
    private static final boolean SODIUM_PRESENT = ModList.get().isLoaded("sodium");
    private static volatile MethodHandle shadowPass = resolveShadowPass();
    private static volatile MethodHandle spriteActive = resolveSpriteActive();
    private static volatile MethodHandle bulkWriter = resolveBulkWriter();

    private ClawRenderCompatibility() {}

    static boolean hasSodium() { return SODIUM_PRESENT; }

    /**
     * Returns true only when Sodium's tryOf gives a non-null writer for this consumer with the
     * NEW_ENTITY format. The (Object) cast matches the exact handle type (VertexConsumer)Object
     * that invokeExact requires.
     */
    static boolean supportsBulkWriting(VertexConsumer vertices) {
        MethodHandle writer = bulkWriter;
        if (writer == null || vertices == null) return false;
        try {
            return (Object)writer.invokeExact(vertices) != null;
        } catch (Throwable throwable) {
            rethrowFatal(throwable); bulkWriter = null; return false;
        }
    }

    /** Reports a shadow pass whenever Iris is loaded but its API hook is unavailable. */
    static boolean isRenderingShadowPass() {
        // Without Iris there is never a shadow pass. With Iris but no working hook, the method
        // answers true, so callers act as if a shadow pass is running.
        if (!IRIS_PRESENT) return false;
        final MethodHandle query = shadowPass;
        if (query == null) return true;
        try { return (boolean) query.invokeExact(); } catch (Throwable throwable) {
            rethrowFatal(throwable); shadowPass = null; return true;
        }
    }

    /** Marks the sprite active for Sodium; returns false when the hook is unavailable. */
    static boolean markSpriteActive(TextureAtlasSprite sprite) {
        // Without Sodium there is nothing to mark, so this counts as success. A null sprite, or a
        // missing or failed hook, gives false.
        if (!SODIUM_PRESENT) return true;
        final MethodHandle mark = spriteActive;
        if (mark == null || sprite == null) return false;
        try { mark.invokeExact(sprite); return true; } catch (Throwable throwable) {
            rethrowFatal(throwable); spriteActive = null; return false;
        }
    }

    /**
     * The handle is bound to the IrisApi instance, so it takes no arguments and returns boolean,
     * matching the cast in isRenderingShadowPass.
     */
    private static MethodHandle resolveShadowPass() {
        if (!IRIS_PRESENT) return null;
        try {
            final Class<?> apiClass = Class.forName("net.irisshaders.iris.api.v0.IrisApi", true,
                    ClawRenderCompatibility.class.getClassLoader());
            final Object api = apiClass.getMethod("getInstance").invoke(null);
            return MethodHandles.publicLookup()
                    .unreflect(apiClass.getMethod("isRenderingShadowPass")).bindTo(api);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    private static MethodHandle resolveSpriteActive() {
        if (!SODIUM_PRESENT) return null;
        try {
            final Class<?> spriteUtil = Class.forName(
                    "net.caffeinemc.mods.sodium.api.texture.SpriteUtil", true,
                    ClawRenderCompatibility.class.getClassLoader());
            // INSTANCE is read as a static field, hence the null receiver. Binding to it leaves a
            // (TextureAtlasSprite)void handle.
            final Object instance = spriteUtil.getField("INSTANCE").get(null);
            return MethodHandles.publicLookup().unreflect(
                    spriteUtil.getMethod("markSpriteActive", TextureAtlasSprite.class)).bindTo(instance);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    private static MethodHandle resolveBulkWriter() {
        if (!SODIUM_PRESENT) return null;
        try {
            final Class<?> writerApi = Class.forName(
                    "net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter", true,
                    ClawRenderCompatibility.class.getClassLoader());
            final MethodHandle tryOf = MethodHandles.publicLookup().unreflect(writerApi.getMethod(
                            "tryOf", VertexConsumer.class, VertexFormat.class));
            // insertArguments fixes the format argument to NEW_ENTITY. asType then widens the
            // result to Object, so callers need no Sodium types.
            return MethodHandles.insertArguments(tryOf, 1, DefaultVertexFormat.NEW_ENTITY)
                    .asType(MethodType.methodType(Object.class, VertexConsumer.class));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Rethrows only VirtualMachineError and ThreadDeath. Callers treat every other throwable as
     * the hook failing.
     */
    private static void rethrowFatal(Throwable throwable) {
        if (throwable instanceof VirtualMachineError error) throw error;
        if (throwable instanceof ThreadDeath death) throw death;
    }
}
