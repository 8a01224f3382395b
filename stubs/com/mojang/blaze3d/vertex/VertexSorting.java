// Stand-in for Mojang's VertexSorting: orders primitives by their centroids for translucent drawing.
package com.mojang.blaze3d.vertex;

import java.util.Arrays;
import java.util.Comparator;

import org.joml.Vector3f;

@FunctionalInterface
public interface VertexSorting {
    VertexSorting DISTANCE_TO_ORIGIN = centroids -> order(centroids, Comparator.comparingDouble(v -> -v.lengthSquared()));
    VertexSorting ORTHOGRAPHIC_Z = centroids -> order(centroids, Comparator.comparingDouble(v -> -v.z()));

    int[] sort(Vector3f[] centroids);

    private static int[] order(Vector3f[] centroids, Comparator<Vector3f> by) {
        return Arrays.stream(indices(centroids.length)).boxed()
                .sorted(Comparator.comparing(i -> centroids[i], by))
                .mapToInt(Integer::intValue).toArray();
    }

    private static int[] indices(int count) {
        int[] indices = new int[count];
        for (int i = 0; i < count; i++) indices[i] = i;
        return indices;
    }
}
