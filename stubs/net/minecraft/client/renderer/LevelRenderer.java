// Stand-in for Minecraft's LevelRenderer: the line-box helper, which feeds the twelve edges of a box to a consumer.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.world.phys.AABB;

public class LevelRenderer {
    public static void renderLineBox(PoseStack pose, VertexConsumer out, AABB box, float red, float green, float blue, float alpha) {
        double[] xs = {box.minX, box.maxX};
        double[] ys = {box.minY, box.maxY};
        double[] zs = {box.minZ, box.maxZ};
        for (int a = 0; a < 2; a++) {
            for (int b = 0; b < 2; b++) {
                line(pose, out, xs[0], ys[a], zs[b], xs[1], ys[a], zs[b], red, green, blue, alpha);
                line(pose, out, xs[a], ys[0], zs[b], xs[a], ys[1], zs[b], red, green, blue, alpha);
                line(pose, out, xs[a], ys[b], zs[0], xs[a], ys[b], zs[1], red, green, blue, alpha);
            }
        }
    }

    private static void line(PoseStack pose, VertexConsumer out, double x0, double y0, double z0, double x1, double y1, double z1,
            float red, float green, float blue, float alpha) {
        // The normal is the raw edge vector, so its length equals the edge length, whereas
        // Minecraft gives each edge a unit axis normal.
        float nx = (float) (x1 - x0);
        float ny = (float) (y1 - y0);
        float nz = (float) (z1 - z0);
        out.addVertex(pose.last(), (float) x0, (float) y0, (float) z0).setColor(red, green, blue, alpha).setNormal(pose.last(), nx, ny, nz);
        out.addVertex(pose.last(), (float) x1, (float) y1, (float) z1).setColor(red, green, blue, alpha).setNormal(pose.last(), nx, ny, nz);
    }
}
