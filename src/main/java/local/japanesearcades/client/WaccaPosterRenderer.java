/*
 * Draws painting entities as a thin black box with art on one face. render builds five black
 * faces, each sampling a single texel of the painting back sprite, and then the -z front face from
 * the variant's art. WaccaPosterEntity art fills the whole front, while other posters get a black
 * frame with smaller art. All quads go into one entitySolid buffer bound to the back sprite's
 * atlas, and both sprites come from the painting texture manager. frontQuad and blackQuad assemble
 * quads from vertex calls.
 */
package local.japanesearcades.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import local.japanesearcades.WaccaPosterEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.PaintingTextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.decoration.Painting;

/**
 * Draws posters as a thin black box with the painting art on the front face.
 */
public final class WaccaPosterRenderer extends EntityRenderer<Painting> {
    private static final float HALF_WIDTH = 0.5F;
    /**
     * The box is 1 block wide and twice this tall.
     */
    private static final float HALF_HEIGHT = 0.687479F;
    /**
     * Total depth is 1/16 of a block, split evenly around the entity's origin.
     */
    private static final float HALF_DEPTH = 1.0F / 32.0F;
    /**
     * On framed posters the art spans 91% of each half-extent, leaving a side frame of 0.045
     * blocks and a top and bottom frame of about 0.062 blocks.
     */
    private static final float ART_SCALE = 0.91F;
    /**
     * Both are ARGB, and WHITE leaves the art's texture colors unchanged.
     */
    private static final int BLACK = 0xFF000000;
    private static final int WHITE = 0xFFFFFFFF;

    public WaccaPosterRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation getTextureLocation(Painting entity) {
        // This matches the atlas bound by render, which draws every quad from that one atlas.
        return Minecraft.getInstance().getPaintingTextures().getBackSprite().atlasLocation();
    }

    @Override
    public void render(
        Painting entity,
        float entityYaw,
        float partialTick,
        PoseStack poseStack,
        MultiBufferSource buffer,
        int packedLight) {
        PaintingTextureManager textures = Minecraft.getInstance().getPaintingTextures();
        TextureAtlasSprite art = textures.get(entity.getVariant().value());
        TextureAtlasSprite black = textures.getBackSprite();
        VertexConsumer vertices = buffer.getBuffer(
            RenderType.entitySolid(black.atlasLocation()));

        poseStack.pushPose();
        // The finally block keeps the pose stack balanced even if drawing throws.
        try {
            poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - entityYaw));
            PoseStack.Pose pose = poseStack.last();
            float x = HALF_WIDTH;
            float y = HALF_HEIGHT;
            float z = HALF_DEPTH;
            // Every black face samples the same corner texel of the back sprite, tinted BLACK.
            float u = black.getU0();
            float v = black.getV0();

            // This draws the back (+z), top, bottom, +x and -x faces, while the -z front is left
            // to the frontQuad calls below.
            blackQuad(
                pose, vertices, u, v, packedLight, 0, 0, 1,
                x, y, z, -x, y, z, -x, -y, z, x, -y, z);
            blackQuad(
                pose, vertices, u, v, packedLight, 0, 1, 0,
                x, y, -z, -x, y, -z, -x, y, z, x, y, z);
            blackQuad(
                pose, vertices, u, v, packedLight, 0, -1, 0,
                x, -y, z, -x, -y, z, -x, -y, -z, x, -y, -z);
            blackQuad(
                pose, vertices, u, v, packedLight, 1, 0, 0,
                x, y, z, x, -y, z, x, -y, -z, x, y, -z);
            blackQuad(
                pose, vertices, u, v, packedLight, -1, 0, 0,
                -x, y, -z, -x, -y, -z, -x, -y, z, -x, y, z);

            // WaccaPosterEntity posters show the art over the whole front;
            // other posters get a black border around slightly smaller art.
            boolean original = entity instanceof WaccaPosterEntity;
            float surfaceWidth = original ? x : x * ART_SCALE;
            float surfaceHeight = original ? y : y * ART_SCALE;
            // These are the four frame strips. Top and bottom span the full width, and the sides
            // fill only between them, so the corners are not drawn twice.
            if (!original) {
                frontQuad(
                    pose, vertices, black,
                    BLACK, packedLight,
                    -x, x, surfaceHeight, y);
                frontQuad(
                    pose, vertices, black,
                    BLACK, packedLight,
                    -x, x, -y, -surfaceHeight);
                frontQuad(
                    pose, vertices, black,
                    BLACK, packedLight,
                    -x, -surfaceWidth, -surfaceHeight, surfaceHeight);
                frontQuad(
                    pose, vertices, black,
                    BLACK, packedLight,
                    surfaceWidth, x, -surfaceHeight, surfaceHeight);
            }

            // The art is tinted WHITE so its texture colors pass through unchanged.
            frontQuad(
                pose, vertices, art,
                WHITE, packedLight,
                -surfaceWidth, surfaceWidth, -surfaceHeight, surfaceHeight);
        } finally {
            poseStack.popPose();
        }
        // Called after the pop so the base renderer works on the unrotated stack.
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    /**
     * Emits a quad on the -z face with a -z normal. U0 goes to the right (+x) edge and V0 to the
     * bottom argument, so art drawn with the larger y as bottom appears upright and unmirrored
     * from the -z side.
     */
    private static void frontQuad(
        PoseStack.Pose pose,
        VertexConsumer vertices,
        TextureAtlasSprite sprite,
        int color,
        int light,
        float left,
        float right,
        float top,
        float bottom) {
        vertex(pose, vertices, right, top, -HALF_DEPTH, sprite.getU0(), sprite.getV1(), color, light,
            0, 0, -1);
        vertex(pose, vertices, left, top, -HALF_DEPTH, sprite.getU1(), sprite.getV1(), color, light,
            0, 0, -1);
        vertex(pose, vertices, left, bottom, -HALF_DEPTH, sprite.getU1(), sprite.getV0(), color, light,
            0, 0, -1);
        vertex(pose, vertices, right, bottom, -HALF_DEPTH, sprite.getU0(), sprite.getV0(), color, light,
            0, 0, -1);
    }

    /**
     * Emits corners a, b, c and d in the caller's order with one normal and one fixed UV. That
     * order decides the face's winding.
     */
    private static void blackQuad(
        PoseStack.Pose pose,
        VertexConsumer vertices,
        float u,
        float v,
        int light,
        float nx,
        float ny,
        float nz,
        float ax,
        float ay,
        float az,
        float bx,
        float by,
        float bz,
        float cx,
        float cy,
        float cz,
        float dx,
        float dy,
        float dz) {
        vertex(pose, vertices, ax, ay, az, u, v, BLACK, light, nx, ny, nz);
        vertex(pose, vertices, bx, by, bz, u, v, BLACK, light, nx, ny, nz);
        vertex(pose, vertices, cx, cy, cz, u, v, BLACK, light, nx, ny, nz);
        vertex(pose, vertices, dx, dy, dz, u, v, BLACK, light, nx, ny, nz);
    }

    /**
     * Writes one fully specified vertex, with the normal transformed by the same pose as the
     * position.
     */
    private static void vertex(
        PoseStack.Pose pose,
        VertexConsumer vertices,
        float x,
        float y,
        float z,
        float u,
        float v,
        int color,
        int light,
        float nx,
        float ny,
        float nz) {
        vertices.addVertex(pose, x, y, z)
            .setColor(color)
            .setUv(u, v)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(light)
            .setNormal(pose, nx, ny, nz);
    }
}
