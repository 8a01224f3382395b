// Stand-in for Minecraft's FaceBakery: bakes one face of a box (model units 0..16) into a quad with atlas uvs.
package net.minecraft.client.renderer.block.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.ModelState;
import net.minecraft.core.Direction;
import org.joml.Vector3f;

public class FaceBakery {
    public static final int VERTEX_INT_SIZE = 8;

    /** Corners of each face, counter-clockwise seen from outside: {x, y, z} with 0 = min and 1 = max. */
    private static int[][] corners(Direction face) {
        return switch (face) {
            case DOWN -> new int[][] {{0, 0, 1}, {0, 0, 0}, {1, 0, 0}, {1, 0, 1}};
            case UP -> new int[][] {{0, 1, 0}, {0, 1, 1}, {1, 1, 1}, {1, 1, 0}};
            case NORTH -> new int[][] {{1, 1, 0}, {1, 0, 0}, {0, 0, 0}, {0, 1, 0}};
            case SOUTH -> new int[][] {{0, 1, 1}, {0, 0, 1}, {1, 0, 1}, {1, 1, 1}};
            case WEST -> new int[][] {{0, 1, 0}, {0, 0, 0}, {0, 0, 1}, {0, 1, 1}};
            case EAST -> new int[][] {{1, 1, 1}, {1, 0, 1}, {1, 0, 0}, {1, 1, 0}};
        };
    }

    /**
     * The model state and element rotation are ignored here and the light int stays 0, while
     * Minecraft applies both transforms to the positions and normal.
     */
    public BakedQuad bakeQuad(Vector3f from, Vector3f to, BlockElementFace face, TextureAtlasSprite sprite, Direction facing,
            ModelState transform, BlockElementRotation rotation, boolean shade) {
        float[] uv = face.uv().uvs;
        float[][] uvs = {{uv[0], uv[1]}, {uv[0], uv[3]}, {uv[2], uv[3]}, {uv[2], uv[1]}};
        int turn = Math.floorMod(face.uv().rotation / 90, 4);
        int[] data = new int[4 * VERTEX_INT_SIZE];
        int[][] corners = corners(facing);
        int normal = (facing.getStepX() & 0xFF) | (facing.getStepY() & 0xFF) << 8 | (facing.getStepZ() & 0xFF) << 16;
        for (int i = 0; i < 4; i++) {
            int at = i * VERTEX_INT_SIZE;
            int[] corner = corners[i];
            data[at] = Float.floatToRawIntBits((corner[0] == 0 ? from.x() : to.x()) / 16.0F);
            data[at + 1] = Float.floatToRawIntBits((corner[1] == 0 ? from.y() : to.y()) / 16.0F);
            data[at + 2] = Float.floatToRawIntBits((corner[2] == 0 ? from.z() : to.z()) / 16.0F);
            data[at + 3] = -1;
            float[] point = uvs[(i + turn) % 4];
            data[at + 4] = Float.floatToRawIntBits(sprite.getU(point[0] / 16.0F));
            data[at + 5] = Float.floatToRawIntBits(sprite.getV(point[1] / 16.0F));
            data[at + 7] = normal;
        }
        return new BakedQuad(data, face.tintIndex(), facing, sprite, shade);
    }
}
