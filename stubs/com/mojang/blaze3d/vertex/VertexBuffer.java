// Stand-in for Mojang's VertexBuffer: a GPU buffer that keeps nothing and draws nothing.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix4f;

public class VertexBuffer implements AutoCloseable {
    public VertexBuffer(Usage usage) {}
    public void bind() {}
    public static void unbind() {}
    public void upload(MeshData mesh) { mesh.close(); }
    public void draw() {}
    public void drawWithShader(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {}
    @Override public void close() {}

    public enum Usage { STATIC, DYNAMIC }
}
