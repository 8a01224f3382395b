package com.zendetor.reactor;

import net.minecraft.core.BlockPos;

/** A reactor formation: the controller origin plus a rotation in quarter turns. */
public record ReactorFormation(BlockPos origin, int quarterTurns) {
    /**
     * Normalizing makes equal formations compare equal. The origin is stored as an immutable copy,
     * and -1 quarter turns becomes 3 while 5 becomes 1.
     */
    public ReactorFormation {
        origin = origin.immutable();
        quarterTurns = Math.floorMod(quarterTurns, 4);
    }

    /** Translates a controller-relative offset to its actual position in this formation. */
    public BlockPos position(BlockPos controllerRelativeOffset) {
        return origin.offset(rotate(controllerRelativeOffset, quarterTurns));
    }

    /** Rotates around Minecraft's +Y axis. Quarter turns are clockwise when viewed from above. */
    public static BlockPos rotate(BlockPos offset, int quarterTurns) {
        int x = offset.getX();
        int y = offset.getY();
        int z = offset.getZ();
        // Example: offset (1, 0, 0) becomes (0, 0, 1) after one turn and (0, 0, -1) after three.
        return switch (Math.floorMod(quarterTurns, 4)) {
            case 1 -> new BlockPos(-z, y, x);
            case 2 -> new BlockPos(-x, y, -z);
            case 3 -> new BlockPos(z, y, -x);
            default -> offset;
        };
    }
}
