// Stand-in for Mojang's VertexConsumer (with NeoForge's bulk-quad extension): the vertex-building API; sinks may ignore it.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.block.model.BakedQuad;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);
    VertexConsumer setColor(int red, int green, int blue, int alpha);
    VertexConsumer setUv(float u, float v);
    VertexConsumer setUv1(int u, int v);
    VertexConsumer setUv2(int u, int v);
    VertexConsumer setNormal(float x, float y, float z);

    default void addVertex(float x, float y, float z, int color, float u, float v, int packedOverlay, int packedLight,
                           float normalX, float normalY, float normalZ) {
        addVertex(x, y, z).setColor(color).setUv(u, v).setOverlay(packedOverlay).setLight(packedLight).setNormal(normalX, normalY, normalZ);
    }
    default VertexConsumer setColor(float red, float green, float blue, float alpha) {
        return setColor((int) (red * 255.0F), (int) (green * 255.0F), (int) (blue * 255.0F), (int) (alpha * 255.0F));
    }
    default VertexConsumer setColor(int color) { return setColor(color >> 16 & 255, color >> 8 & 255, color & 255, color >>> 24); }
    default VertexConsumer setLight(int packedLight) { return setUv2(packedLight & 65535, packedLight >> 16 & 65535); }
    default VertexConsumer setOverlay(int packedOverlay) { return setUv1(packedOverlay & 65535, packedOverlay >> 16 & 65535); }
    default VertexConsumer addVertex(Vector3f pos) { return addVertex(pos.x(), pos.y(), pos.z()); }
    default VertexConsumer addVertex(PoseStack.Pose pose, Vector3f pos) { return addVertex(pose, pos.x(), pos.y(), pos.z()); }
    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) { return addVertex(pose.pose(), x, y, z); }
    default VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
        Vector3f out = pose.transformPosition(x, y, z, new Vector3f());
        return addVertex(out.x(), out.y(), out.z());
    }
    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f out = pose.transformNormal(x, y, z, new Vector3f());
        return setNormal(out.x(), out.y(), out.z());
    }

    /**
     * Minecraft routes this form through a variant that takes per-vertex brightness and light
     * arrays; this stub has no such variant and goes straight to the single-light form below.
     */
    default void putBulkData(PoseStack.Pose pose, BakedQuad quad, float red, float green, float blue, float alpha, int packedLight, int packedOverlay) {
        putBulkData(pose, quad, red, green, blue, alpha, packedLight, packedOverlay, false);
    }

    /** NeoForge's form: writes the quad's four baked vertices through the pose. */
    default void putBulkData(PoseStack.Pose pose, BakedQuad quad, float red, float green, float blue, float alpha,
                             int packedLight, int packedOverlay, boolean readExistingColor) {
        int[] data = quad.getVertices();
        Vector3f position = new Vector3f(), normal = new Vector3f();
        for (int vertex = 0; vertex < data.length / 8; vertex++) {
            int at = vertex * 8;
            pose.pose().transformPosition(Float.intBitsToFloat(data[at]), Float.intBitsToFloat(data[at + 1]), Float.intBitsToFloat(data[at + 2]), position);
            int baked = data[at + 3];
            float r = red, g = green, b = blue, a = alpha;
            if (readExistingColor) { r *= (baked & 255) / 255F; g *= (baked >> 8 & 255) / 255F; b *= (baked >> 16 & 255) / 255F; a *= (baked >>> 24) / 255F; }
            int color = (int) (a * 255) << 24 | (int) (r * 255) << 16 | (int) (g * 255) << 8 | (int) (b * 255);
            int light = Math.max(packedLight & 0xFFFF, data[at + 6] & 0xFFFF) | Math.max(packedLight >>> 16, data[at + 6] >>> 16) << 16;
            int packedNormal = data[at + 7];
            pose.transformNormal(((byte) packedNormal) / 127F, ((byte) (packedNormal >> 8)) / 127F, ((byte) (packedNormal >> 16)) / 127F, normal);
            if (quad.getDirection() != null && (packedNormal & 0xFFFFFF) == 0) {
                pose.transformNormal(quad.getDirection().getStepX(), quad.getDirection().getStepY(), quad.getDirection().getStepZ(), normal);
            }
            addVertex(position.x(), position.y(), position.z(), color, Float.intBitsToFloat(data[at + 4]), Float.intBitsToFloat(data[at + 5]),
                    packedOverlay, light, normal.x(), normal.y(), normal.z());
        }
    }
}
