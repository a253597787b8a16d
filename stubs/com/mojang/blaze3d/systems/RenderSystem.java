// Stand-in for Mojang's RenderSystem: no GPU; matrices are identity, render calls run at once.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.pipeline.RenderCall;
import com.mojang.blaze3d.vertex.VertexSorting;
import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix4f;

public class RenderSystem {
    private static final Matrix4f MODEL_VIEW = new Matrix4f(), PROJECTION = new Matrix4f();
    private static VertexSorting vertexSorting = VertexSorting.DISTANCE_TO_ORIGIN;
    private static ShaderInstance shader;

    public static boolean isOnRenderThread() { return true; }
    /**
     * Runs the call at once, where Minecraft's RenderSystem queues it for the render thread.
     */
    public static void recordRenderCall(RenderCall call) { call.execute(); }
    public static Matrix4f getModelViewMatrix() { return MODEL_VIEW; }
    public static Matrix4f getProjectionMatrix() { return PROJECTION; }
    public static VertexSorting getVertexSorting() { return vertexSorting; }
    public static ShaderInstance getShader() { return shader; }
}
