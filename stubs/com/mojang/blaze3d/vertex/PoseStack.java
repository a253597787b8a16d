// Stand-in for Mojang's PoseStack: a real stack of JOML pose and normal matrices.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class PoseStack {
    private final Deque<Pose> poseStack = new ArrayDeque<>();

    public PoseStack() { poseStack.add(new Pose(new Matrix4f(), new Matrix3f())); }

    public void translate(double x, double y, double z) { translate((float) x, (float) y, (float) z); }
    public void translate(float x, float y, float z) { last().pose.translate(x, y, z); }

    public void scale(float x, float y, float z) {
        Pose pose = last();
        pose.pose.scale(x, y, z);
        if (Math.abs(x) == Math.abs(y) && Math.abs(y) == Math.abs(z)) {
            if (x < 0.0F || y < 0.0F || z < 0.0F) pose.normal.scale(Math.signum(x), Math.signum(y), Math.signum(z));
        } else {
            pose.normal.scale(1.0F / x, 1.0F / y, 1.0F / z);
            pose.trustedNormals = false;
        }
    }

    public void mulPose(Quaternionf rotation) { last().pose.rotate(rotation); last().normal.rotate(rotation); }
    public void rotateAround(Quaternionf rotation, float x, float y, float z) {
        last().pose.rotateAround(rotation, x, y, z); last().normal.rotate(rotation);
    }
    public void mulPose(Matrix4f matrix) {
        Pose pose = last();
        pose.pose.mul(matrix);
        pose.normal.mul(new Matrix3f(matrix).invert().transpose());
        // Clears trusted normals for every matrix, so transformNormal always renormalizes
        // afterwards; Minecraft leaves them unchanged for pure translations and orthonormal
        // matrices.
        pose.trustedNormals = false;
    }

    public void pushPose() { poseStack.addLast(last().copy()); }
    public void popPose() { poseStack.removeLast(); }
    public Pose last() { return poseStack.getLast(); }
    public boolean clear() { return poseStack.size() == 1; }

    public static final class Pose {
        final Matrix4f pose;
        final Matrix3f normal;
        boolean trustedNormals = true;

        Pose(Matrix4f pose, Matrix3f normal) { this.pose = pose; this.normal = normal; }
        public Matrix4f pose() { return pose; }
        public Matrix3f normal() { return normal; }
        public Vector3f transformNormal(Vector3f normal, Vector3f out) { return transformNormal(normal.x, normal.y, normal.z, out); }
        public Vector3f transformNormal(float x, float y, float z, Vector3f out) {
            Vector3f result = this.normal.transform(x, y, z, out);
            return trustedNormals ? result : result.normalize();
        }
        public Pose copy() { Pose copy = new Pose(new Matrix4f(pose), new Matrix3f(normal)); copy.trustedNormals = trustedNormals; return copy; }
    }
}
