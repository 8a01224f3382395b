/*
 * Places the projection template in the world: origin is where unrotated offset zero lands, and
 * at(offset) rotates an offset before adding it. The static at methods work backwards from one
 * known screen block, choosing origin so that screen(screen) returns that block.
 */
package com.zendetor.structure;

import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Rotation;

public record MysticProjectionFormation(BlockPos origin, Rotation rotation) {
    public static final int LEFT_OPTIONAL = 0;
    public static final int BUILD_ANCHOR = 1;
    public static final int DEFAULT_PATTERN = 2;
    public static final int RIGHT_CONTROLLER = 3;
    public static final int RIGHT_OPTIONAL = 4;
    public static final int BOOKMARK_SCREEN = 5;
    public static final int ORDER_SCREEN = 6;

    /**
     * Twenty screen offsets in four rows of five at x 60; index 7 gives y 5 + 1 = 6 and z 16 + 2 =
     * 18.
     */
    public static final List<BlockPos> SCREENS = IntStream.range(0, 20)
            .mapToObj(i -> new BlockPos(60, 5 + i / 5, 16 + i % 5))
            .toList();

    public static MysticProjectionFormation at(BlockPos pos, Direction outward, int screen) {
        // Unrotated screens face west. The rotation that turns west into outward is used, and a
        // vertical outward matches none.
        for (Rotation rotation : Rotation.values())
            if (rotation.rotate(Direction.WEST) == outward)
                return at(pos, rotation, screen);
        throw new IllegalArgumentException("A projection screen must face horizontally");
    }

    public static MysticProjectionFormation at(BlockPos pos, Rotation rotation, int screen) {
        BlockPos anchor = SCREENS.get(screen);
        return new MysticProjectionFormation(
                pos.subtract(anchor.rotate(rotation)),
                rotation);
    }

    public BlockPos at(BlockPos offset) {
        return origin.offset(offset.rotate(rotation));
    }

    public BlockPos screen(int index) {
        return at(SCREENS.get(index));
    }

    public static boolean optional(int slot) {
        return slot == LEFT_OPTIONAL || slot == RIGHT_OPTIONAL;
    }
}
