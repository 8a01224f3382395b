// Stand-in for Mojang's VertexBuffer: a GPU mesh; here it keeps the uploaded vertex count and draws nothing.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix4f;

public class VertexBuffer implements AutoCloseable {
    private final Usage usage;
    private int vertexCount;
    private boolean closed;

    public VertexBuffer(Usage usage) {
        this.usage = usage;
    }

    public void bind() {
        if (closed) throw new IllegalStateException("Vertex buffer is closed");
    }

    public static void unbind() {}

    public void upload(MeshData mesh) {
        bind();
        vertexCount = mesh.vertexCount();
        mesh.close();
    }

    public int vertexCount() { return vertexCount; }

    public void drawWithShader(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) { bind(); }

    @Override
    public void close() { closed = true; }

    public enum Usage {
        STATIC,
        DYNAMIC
    }
}
