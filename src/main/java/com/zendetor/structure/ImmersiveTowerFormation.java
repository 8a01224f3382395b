package com.zendetor.structure;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Rotation;

/**
 * Interprets the tower's screen footprint. The screen at {@link #CONTROLLER} is the anchor.
 */
public record ImmersiveTowerFormation(BlockPos origin, Rotation rotation) {
    /**
     * Index 1 is the screen at 11, 2, 3, the middle of the lower row.
     */
    public static final int CONTROLLER = 1;
    public static final List<BlockPos> SCREENS = List.of(
            new BlockPos(10, 2, 3), new BlockPos(11, 2, 3), new BlockPos(12, 2, 3),
            new BlockPos(10, 3, 3), new BlockPos(11, 3, 3), new BlockPos(12, 3, 3));
    private static final BlockPos ANCHOR = SCREENS.get(CONTROLLER);

    // The structure definition is loaded lazily on first use.
    private static final class Definition {
        private static final MysticProjectionStructure VALUE = MysticProjectionStructure.load(
                "/ae2mm/structures/ae_immersive_tower.json", false);
    }

    public static MysticProjectionStructure definition() {
        return Definition.VALUE;
    }

    public static ImmersiveTowerFormation at(BlockPos anchor, Direction front) {
        for (var rotation : Rotation.values())
            if (rotation.rotate(Direction.SOUTH) == front) return at(anchor, rotation);
        // Up and down have no matching rotation.
        throw new IllegalArgumentException("Tower front must be horizontal");
    }

    public static ImmersiveTowerFormation at(BlockPos anchor, Rotation rotation) {
        // The origin is chosen so that screen(CONTROLLER) returns the given anchor.
        return new ImmersiveTowerFormation(anchor.subtract(ANCHOR.rotate(rotation)), rotation);
    }

    public BlockPos position(BlockPos offset) {
        return origin.offset(offset.rotate(rotation));
    }

    /**
     * The index must lie in 0 to 5.
     */
    public BlockPos screen(int index) {
        return position(SCREENS.get(index));
    }

    public BlockPos anchor() {
        return screen(CONTROLLER);
    }

    /** Whether the screen at this index belongs to the default pattern. */
    public static boolean defaultPattern(int screen) {
        // Indices 0 and 2 are the outer lower screens. The controller at index 1 belongs to
        // neither pattern.
        return screen == 0 || screen == 2;
    }

    /** Whether the screen at this index belongs to the optional pattern. */
    public static boolean optionalPattern(int screen) {
        // Indices 3 to 5 form the upper row.
        return screen >= 3 && screen < SCREENS.size();
    }
}
