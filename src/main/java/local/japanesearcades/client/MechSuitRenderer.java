/*
 * Draws a rideable mech as a tree of mesh parts read once from a JSON resource when the renderer
 * is built. loadMesh turns each part into a pivot plus flat per-face color, emission and vertex
 * arrays, then links parts to their parents by name and keeps the parentless ones as roots. Each
 * frame, render derives shared animation inputs: walk speed, walk phase, a flight flag and a swing
 * amount for each arm. renderPart then walks the tree depth-first, nesting poses so every child
 * inherits its ancestors' rotations. When the local player rides the mech in first person, only
 * arms, forearms and swords are drawn, with a cockpit-specific pose.
 */
package local.japanesearcades.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import local.japanesearcades.MechSuitEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/** Renders the articulated Ivory Mech Suit mesh loaded from JSON. */
public final class MechSuitRenderer extends EntityRenderer<MechSuitEntity> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
        "japanesearcades",
        "textures/entity/mech_suit.png");

    private static final ResourceLocation GEOMETRY = ResourceLocation.fromNamespaceAndPath(
        "japanesearcades",
        "meshes/mech_suit.json");

    /**
     * Cutout without back-face culling, so faces draw from both sides whatever their winding.
     */
    private static final RenderType LAYER = RenderType.entityCutoutNoCull(TEXTURE);

    /**
     * Parentless parts in file order; every other part is reachable only through a root's
     * children.
     */
    private final List<Part> roots;

    public MechSuitRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 1.1F;
        // A malformed or missing mesh throws IllegalStateException here, so the renderer cannot be
        // constructed without geometry.
        this.roots = loadMesh();
    }

    @Override
    public ResourceLocation getTextureLocation(MechSuitEntity entity) {
        return TEXTURE;
    }

    /**
     * The box is widened by 3, 2.5 and 3 blocks so that limbs and swords drawn outside the
     * entity's hitbox still keep it from being culled while they are on screen.
     */
    @Override
    public boolean shouldRender(MechSuitEntity entity, Frustum camera, double x, double y, double z) {
        return entity.shouldRender(x, y, z)
            && (entity.noCulling || camera.isVisible(entity.getBoundingBox().inflate(
                3.0,
                2.5,
                3.0)));
    }

    @Override
    public void render(
        MechSuitEntity entity,
        float yaw,
        float partialTick,
        PoseStack poseStack,
        MultiBufferSource buffer,
        int packedLight) {
        Minecraft minecraft = Minecraft.getInstance();
        // True only when the local player is riding this very entity with a first-person camera.
        boolean cockpitCamera = minecraft.player != null
            && minecraft.player.getVehicle() == entity
            && minecraft.options.getCameraType().isFirstPerson();
        poseStack.pushPose();
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - yaw));
        VertexConsumer vertices = buffer.getBuffer(LAYER);
        // Horizontal blocks per tick times 5, capped at 1: 0.1 gives 0.5, and 0.2 or more gives
        // full walk amplitude.
        float speed = (float) Math.min(
            1.0,
            entity.getDeltaMovement().horizontalDistance() * 5.0);
        // Advances 0.4 radians per tick and is smoothed between ticks by partialTick, so one walk
        // cycle lasts about 15.7 ticks.
        float phase = (entity.tickCount + partialTick) * 0.4F;
        // Kept as 0 or 1 so it can scale flight poses by plain multiplication.
        float flight = entity.isFlying() ? 1.0F : 0.0F;
        float leftSwing = swing(entity.getLeftSwingTicks(), partialTick);
        float rightSwing = swing(entity.getRightSwingTicks(), partialTick);
        for (Part root : roots) {
            renderPart(
                root,
                poseStack,
                vertices,
                packedLight,
                cockpitCamera,
                phase,
                speed,
                flight,
                leftSwing,
                rightSwing);
        }
        poseStack.popPose();
        // Called after the pop so the base renderer sees the unrotated stack.
        super.render(entity, yaw, partialTick, poseStack, buffer, packedLight);
    }

    /**
     * Maps the ticks left in a swing to a 0→1→0 sine arc. When progress is halfway, sin(0.5π) = 1
     * gives the full swing. At zero or fewer remaining ticks there is no swing, and the clamp
     * stops partialTick from pushing progress past 1.
     */
    private static float swing(int remaining, float partialTick) {
        if (remaining <= 0) {
            return 0.0F;
        }
        float progress = Mth.clamp(
            ((MechSuitEntity.SWING_TICKS - remaining) + partialTick) / MechSuitEntity.SWING_TICKS,
            0.0F,
            1.0F);
        return Mth.sin(progress * (float) Math.PI);
    }

    /**
     * Pushes a pose, turns the part about its pivot according to its name prefix, emits its faces
     * and recurses into its children before popping. Children therefore move with their parent and
     * add their own rotation on top.
     */
    private static void renderPart(
        Part part,
        PoseStack poseStack,
        VertexConsumer vertices,
        int packedLight,
        boolean cockpitCamera,
        float phase,
        float speed,
        float flight,
        float leftSwing,
        float rightSwing) {
        poseStack.pushPose();
        // This comes before the pivot translate, so it also carries every descendant of the arm.
        if (cockpitCamera && part.name.startsWith("upper_arm_")) {
            // Shift the first-person arms into view from the cockpit.
            poseStack.translate(0.0, 0.35, -0.75);
        }
        // Rotations between this translate and the opposite one below turn the part about its
        // pivot rather than the model origin.
        poseStack.translate(part.x, part.y, part.z);
        // Only names ending in "left" count as the left side (-1). Every other part counts as
        // right, which mirrors the rotations and selects the right arm's swing.
        float side = part.name.endsWith("left") ? -1.0F : 1.0F;
        float swing = side < 0.0F ? leftSwing : rightSwing;
        // The left side is offset by π so opposite limbs alternate: at phase π/2 with speed 1,
        // right gives 1 and left gives -1. Any flight zeroes it.
        float walk = Mth.sin(phase + (side < 0.0F ? (float) Math.PI : 0.0F))
            * speed
            * (1.0F - flight);
        if (part.name.startsWith("upper_arm_")) {
            // Arms spread outward by 46° in flight, except in the cockpit view.
            float rest = cockpitCamera ? 0.0F : flight * 46.0F;
            poseStack.mulPose(Axis.ZP.rotationDegrees(side * (rest + 4.0F - swing * (cockpitCamera ? 12.0F : 26.0F))));
            if (cockpitCamera) {
                poseStack.mulPose(Axis.XP.rotationDegrees(50.0F - swing * 30.0F));
            } else {
                poseStack.mulPose(Axis.XP.rotationDegrees(flight * 24.0F + walk * 8.0F + swing * 105.0F));
            }
            poseStack.mulPose(Axis.YP.rotationDegrees(side * swing * (cockpitCamera ? 26.0F : 48.0F)));
        } else if (part.name.startsWith("forearm_")) {
            poseStack.mulPose(Axis.XP.rotationDegrees(
                8.0F + (cockpitCamera ? swing * 5.0F : flight * 25.0F + swing * 32.0F)));
        } else if (part.name.startsWith("sword_")) {
            poseStack.mulPose(Axis.XP.rotationDegrees(swing * (cockpitCamera ? 20.0F : 28.0F)));
            poseStack.mulPose(Axis.ZP.rotationDegrees(-side * swing * (cockpitCamera ? 12.0F : 25.0F)));
        } else if (part.name.startsWith("thigh_")) {
            poseStack.mulPose(Axis.XP.rotationDegrees(walk * 22.0F + flight * 25.0F));
            poseStack.mulPose(Axis.ZP.rotationDegrees(side * 3.0F));
        } else if (part.name.startsWith("shin_")) {
            // Shins bend only on the backward half of the stride: walk -0.5 gives 12°, and flight
            // subtracts a further 42°.
            poseStack.mulPose(Axis.XP.rotationDegrees(Math.max(0.0F, -walk) * 24.0F - flight * 42.0F));
        } else if (part.name.startsWith("foot_")) {
            poseStack.mulPose(Axis.XP.rotationDegrees(flight * 14.0F));
        }
        // Undoing the pivot offset here makes the part's vertices, which are in model space,
        // rotate about the pivot.
        poseStack.translate(-part.x, -part.y, -part.z);
        // In the cockpit everything but the arms and swords is hidden, but children are still
        // visited below, so a hidden part's visible descendants keep its transform.
        boolean visible = !cockpitCamera
            || part.name.startsWith("upper_arm_")
            || part.name.startsWith("forearm_")
            || part.name.startsWith("sword_");
        if (visible) {
            PoseStack.Pose pose = poseStack.last();
            // Each face takes 24 floats: four vertices of x, y, z followed by a normal nx, ny, nz,
            // so the offset steps by 24 and each vertex by 6.
            for (int face = 0, offset = 0; face < part.colors.length; face++, offset += 24) {
                int color = part.colors[face];
                // Emissive faces render at full brightness; all others keep scene lighting.
                int quadLight = part.emission[face] ? LightTexture.FULL_BRIGHT : packedLight;
                for (int v = offset; v < offset + 24; v += 6) {
                    // Color is packed RGB with alpha forced to 255. The UV is fixed at the texture
                    // centre, so appearance comes from vertex color rather than from texture
                    // detail.
                    vertices.addVertex(
                        pose,
                        part.vertices[v],
                        part.vertices[v + 1],
                        part.vertices[v + 2])
                        .setColor((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, 255)
                        .setUv(0.5F, 0.5F)
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(quadLight)
                        .setNormal(pose, part.vertices[v + 3], part.vertices[v + 4], part.vertices[v + 5]);
                }
            }
        }
        for (Part child : part.children) {
            renderPart(
                child,
                poseStack,
                vertices,
                packedLight,
                cockpitCamera,
                phase,
                speed,
                flight,
                leftSwing,
                rightSwing);
        }
        poseStack.popPose();
    }

    /**
     * Expects format 1, and a parts array whose entries each hold a name, a pivot, a parent and
     * faces of [color, emission int, 24 floats]. Parts are built in one pass and linked in a
     * second, so a parent may appear after its child in the file. An empty parent string marks a
     * root, and an unknown parent fails. A duplicate name replaces the earlier part but keeps its
     * first position. Gson type or missing-field errors surface as RuntimeException and are
     * wrapped together with IOException.
     */
    private static List<Part> loadMesh() {
        Map<String, Part> parts = new LinkedHashMap<>();
        Map<String, String> parents = new LinkedHashMap<>();
        try (
            InputStream stream = Minecraft.getInstance().getResourceManager()
                .getResourceOrThrow(GEOMETRY)
                .open();
            InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)
        ) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            if (root.get("format").getAsInt() != 1) {
                throw new IOException("Unsupported mech mesh format");
            }
            for (JsonElement entry : root.getAsJsonArray("parts")) {
                JsonObject serialized = entry.getAsJsonObject();
                String name = serialized.get("name").getAsString();
                JsonArray pivot = serialized.getAsJsonArray("pivot");
                JsonArray serializedFaces = serialized.getAsJsonArray("faces");
                int[] colors = new int[serializedFaces.size()];
                boolean[] emission = new boolean[serializedFaces.size()];
                float[] vertices = new float[serializedFaces.size() * 24];
                for (int face = 0; face < serializedFaces.size(); face++) {
                    JsonArray materialFace = serializedFaces.get(face).getAsJsonArray();
                    colors[face] = materialFace.get(0).getAsInt();
                    emission[face] = materialFace.get(1).getAsInt() != 0;
                    JsonArray faceVertices = materialFace.get(2).getAsJsonArray();
                    if (faceVertices.size() != 24) {
                        throw new IOException("Invalid mech vertex count in " + name);
                    }
                    for (int index = 0; index < 24; index++) {
                        vertices[face * 24 + index] = faceVertices.get(index).getAsFloat();
                    }
                }
                parts.put(name, new Part(
                    name,
                    pivot.get(0).getAsFloat(),
                    pivot.get(1).getAsFloat(),
                    pivot.get(2).getAsFloat(),
                    vertices,
                    colors,
                    emission));
                parents.put(name, serialized.get("parent").getAsString());
            }
            List<Part> roots = new ArrayList<>();
            for (Map.Entry<String, Part> entry : parts.entrySet()) {
                String parent = parents.get(entry.getKey());
                if (parent.isEmpty()) {
                    roots.add(entry.getValue());
                } else {
                    Part serializedParent = parts.get(parent);
                    if (serializedParent == null) {
                        throw new IOException("Missing mech parent " + parent);
                    }
                    serializedParent.children.add(entry.getValue());
                }
            }
            // The root list is immutable, but each part's children list stays mutable.
            return List.copyOf(roots);
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("Cannot load Ivory Mech Suit geometry", e);
        }
    }

    /**
     * One mesh node. Its x, y and z are the pivot, and colors, emission and vertices are parallel
     * per-face arrays, the last holding 24 floats per face.
     */
    private static final class Part {
        final String name;
        final float x;
        final float y;
        final float z;
        final float[] vertices;
        final int[] colors;
        final boolean[] emission;
        final List<Part> children = new ArrayList<>();

        Part(String name, float x, float y, float z, float[] vertices, int[] colors, boolean[] emission) {
            this.name = name;
            this.x = x;
            this.y = y;
            this.z = z;
            this.vertices = vertices;
            this.colors = colors;
            this.emission = emission;
        }
    }
}
