/*
 * Builds and emits a translucent beam of fanned ribbons from a source point up to the bottom of a
 * scaled projection. forFrame derives the beam from a frame's center, model bounds and scale, and
 * bounds gives its culling box. render adapts a VertexConsumer to the geometry from emit, whose
 * positions are relative to source, so the caller must translate the pose there first.
 */
package com.zendetor.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

record MysticProjectionBeam(Vec3 source, Vec3 target, double radius, float strength) {
    private static final double[] RAY_WIDTHS = {1.0, 0.64, 0.84, 0.46};
    private static final double ROOT_RADIUS = 0.035;
    private static final float NEAR = 0.16f;

    /**
     * Returns null unless the scaled model's bottom is more than 0.01 above the source and the
     * scale is positive. Example: Ysize 2, scale 0.5 and center y 10 give bottom 9.5; Xsize 2 and
     * Zsize 3 give radius max(0.035, 2*0.5*0.38) = 0.38; strength is scale/smallScale clamped to
     * 0..1.
     */
    static MysticProjectionBeam forFrame(Vec3 source, Vec3 projectionCenter, AABB modelBounds, float scale, float smallScale) {
        double bottom = projectionCenter.y - modelBounds.getYsize() * scale / 2.0;
        if (bottom <= source.y + 0.01 || scale <= 0.0f) {
            return null;
        }
        var radius = Math.max(ROOT_RADIUS, Math.min(modelBounds.getXsize(), modelBounds.getZsize()) * scale * 0.38);
        return new MysticProjectionBeam(
                source,
                new Vec3(projectionCenter.x, bottom, projectionCenter.z),
                radius,
                Math.clamp(scale / smallScale, 0.0f, 1.0f));
    }

    AABB bounds() {
        return new AABB(source, target).inflate(radius, 0.02, radius);
    }

    void render(PoseStack.Pose pose, VertexConsumer out) {
        emit((x, y, z, color) -> out.addVertex(pose, x, y, z).setColor(color));
    }

    void emit(VertexSink out) {
        var axis = target.subtract(source);
        for (int i = 0; i < RAY_WIDTHS.length; i++) {
            // With four widths the angles are 0.0625π, 0.3125π, 0.5625π and 0.8125π; each ray is
            // also mirrored below, giving eight blades around the axis.
            var angle = (i + 0.25) * Math.PI / RAY_WIDTHS.length;
            var dx = Math.cos(angle);
            var dz = Math.sin(angle);
            var width = radius * RAY_WIDTHS[i];
            var origin = tint(0xA0DCFF, i == 0 ? 99 : 65);
            var near = tint(0x38A7FF, i == 0 ? 43 : 30);
            var tip = tint(0x2687F5, i == 0 ? 21 : 14);
            for (int side = -1; side <= 1; side += 2) {
                var edgeX = dx * side;
                var edgeZ = dz * side;
                // Each blade is two ribbons: over the first 16% of the axis it widens from
                // ROOT_RADIUS to its NEAR width, then to the full width at the tip, while colors
                // fade from origin to near to tip.
                ribbon(out, axis, edgeX, edgeZ, 0.0f, NEAR, ROOT_RADIUS, ROOT_RADIUS + (width - ROOT_RADIUS) * NEAR, origin, near);
                ribbon(out, axis, edgeX, edgeZ, NEAR, 1.0f, ROOT_RADIUS + (width - ROOT_RADIUS) * NEAR, width, near, tip);
            }
        }
    }

    private int tint(int rgb, int alpha) {
        // Scales alpha by strength into the top byte; with strength 0.5, alpha 99 becomes
        // round(49.5) = 50.
        return rgb | (Math.round(alpha * strength) << 24);
    }

    private static void ribbon(VertexSink out, Vec3 axis, double dx, double dz, float start, float end, double startWidth, double endWidth, int startColor, int endColor) {
        var a = axis.scale(start);
        var b = a.add(dx * startWidth, 0.0, dz * startWidth);
        var c = axis.scale(end);
        var d = c.add(dx * endWidth, 0.0, dz * endWidth);
        // Outer-edge vertices keep the RGB but get alpha 0, so each ribbon fades out away from the
        // axis.
        int startEdge = startColor & 0x00FFFFFF;
        int endEdge = endColor & 0x00FFFFFF;
        triangle(out, a, startColor, b, startEdge, d, endEdge);
        triangle(out, a, startColor, d, endEdge, c, endColor);
    }

    // Emits both windings so the triangle is visible from either side.
    private static void triangle(VertexSink out, Vec3 a, int colorA, Vec3 b, int colorB, Vec3 c, int colorC) {
        vertex(out, a, colorA);
        vertex(out, b, colorB);
        vertex(out, c, colorC);
        vertex(out, c, colorC);
        vertex(out, b, colorB);
        vertex(out, a, colorA);
    }

    private static void vertex(VertexSink out, Vec3 point, int color) {
        out.vertex((float) point.x, (float) point.y, (float) point.z, color);
    }

    @FunctionalInterface
    interface VertexSink {
        void vertex(float x, float y, float z, int color);
    }
}
