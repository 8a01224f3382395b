// Stand-in for Mojang's RenderSystem: render state (matrices, shader colour); GL switches do nothing and there is no shader.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.vertex.VertexSorting;
import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

public class RenderSystem {
    private static final Matrix4fStack MODEL_VIEW = new Matrix4fStack(16);
    private static final float[] SHADER_COLOR = {1.0F, 1.0F, 1.0F, 1.0F};
    private static Matrix4f projection = new Matrix4f();
    private static VertexSorting vertexSorting = VertexSorting.DISTANCE_TO_ORIGIN;

    public static void enableBlend() {}

    public static void disableBlend() {}

    public static void defaultBlendFunc() {}

    public static void enableDepthTest() {}

    public static void disableDepthTest() {}

    public static void viewport(int x, int y, int width, int height) {}

    /** The shader program in use; none is ever loaded here, so this is null. */
    public static ShaderInstance getShader() { return null; }

    public static void setProjectionMatrix(Matrix4f matrix, VertexSorting sorting) {
        projection = new Matrix4f(matrix);
        vertexSorting = sorting;
    }

    public static Matrix4f getProjectionMatrix() { return projection; }

    public static VertexSorting getVertexSorting() { return vertexSorting; }

    public static Matrix4fStack getModelViewStack() { return MODEL_VIEW; }

    /**
     * Empty here; Minecraft's RenderSystem copies the model-view stack into the matrix its shaders
     * read, so changes to getModelViewStack reach no other state in this stub.
     */
    public static void applyModelViewMatrix() {}

    public static void setShaderColor(float red, float green, float blue, float alpha) {
        SHADER_COLOR[0] = red;
        SHADER_COLOR[1] = green;
        SHADER_COLOR[2] = blue;
        SHADER_COLOR[3] = alpha;
    }

    public static float[] getShaderColor() { return SHADER_COLOR; }
}
