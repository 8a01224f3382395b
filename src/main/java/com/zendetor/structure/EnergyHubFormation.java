/*
 * Maps structure-local offsets to world positions for the energy hub. at() picks the rotation that
 * turns SOUTH into the given front, then subtracts the rotated ANCHOR offset from the placed block
 * to get the origin. position() rotates an offset and adds it to that origin, so anchor() gives
 * back the placed block.
 */
package com.zendetor.structure;

import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Rotation;

/**
 * Derives the energy hub's operating coordinates from the single placed anchor.
 */
public record EnergyHubFormation(BlockPos origin, Rotation rotation) {
    public static final BlockPos ANCHOR = new BlockPos(25, 3, 25);
    public static final BlockPos UPGRADE = new BlockPos(26, 3, 25);
    /**
     * Both corners are inclusive: x 24 to 27, y 3 to 5, z 25, giving 12 positions.
     */
    public static final List<BlockPos> SCREENS = BlockPos
            .betweenClosedStream(24, 3, 25, 27, 5, 25).map(BlockPos::immutable).toList();

    // The structure definition is loaded lazily on first use.
    private static final class Definition {
        private static final MysticProjectionStructure VALUE = MysticProjectionStructure.load(
                "/ae2mm/structures/ae_energy_hub.json", false);
    }

    public static MysticProjectionStructure definition() {
        return Definition.VALUE;
    }

    public static EnergyHubFormation at(BlockPos anchor, Direction front) {
        // A vertical front matches no rotation, so orElseThrow fails.
        var rotation = Arrays.stream(Rotation.values())
                .filter(value -> value.rotate(Direction.SOUTH) == front)
                .findFirst().orElseThrow();
        // Example: with rotation NONE and anchor (100, 64, 100), the origin is (75, 61, 75).
        return new EnergyHubFormation(anchor.subtract(ANCHOR.rotate(rotation)), rotation);
    }

    public BlockPos position(BlockPos offset) {
        return origin.offset(offset.rotate(rotation));
    }

    public BlockPos anchor() {
        return position(ANCHOR);
    }
}
