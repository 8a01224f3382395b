package com.zendetor.factory;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Rotation;

/// The shared placement transform of one valid [FactoryStructure].
///
/// The definition stores coordinates for one canonical orientation. An installed
/// Factory may face any horizontal direction, so every placed cell uses this one
/// origin-and-quarter-turn transform.
public record FactoryFormation(BlockPos origin, int quarterTurns) {

    public FactoryFormation {
        // An immutable copy, so later changes to a mutable position passed in cannot move the
        // origin.
        origin = origin.immutable();
        // Negative or large turns are normalised, so -1 becomes 3 and 5 becomes 1.
        quarterTurns = Math.floorMod(quarterTurns, 4);
    }

    /// The absolute position of one canonical offset.
    public BlockPos position(BlockPos offset) {
        return origin.offset(rotate(offset, quarterTurns));
    }

    /// The matching block-rotation helper for default-orientation structures.
    public static Rotation rotation(int quarterTurns) {
        return switch (Math.floorMod(quarterTurns, 4)) {
            // Kept in step with rotate, so block states turn with the positions they are placed
            // at.
            case 1 -> Rotation.CLOCKWISE_90;
            case 2 -> Rotation.CLOCKWISE_180;
            case 3 -> Rotation.COUNTERCLOCKWISE_90;
            default -> Rotation.NONE;
        };
    }

    /// Rotates one horizontal offset about the local Y axis.
    ///
    /// Quarter turn zero is the canonical facing; each increment turns clockwise
    /// when viewed from the structure's top.
    public static BlockPos rotate(BlockPos offset, int quarterTurns) {
        int x = offset.getX();
        int y = offset.getY();
        int z = offset.getZ();
        return switch (Math.floorMod(quarterTurns, 4)) {
            // Y never changes. Offset (1, 0, 0) becomes (0, 0, 1) after one turn, (-1, 0, 0) after
            // two and (0, 0, -1) after three.
            case 1 -> new BlockPos(-z, y, x);
            case 2 -> new BlockPos(-x, y, -z);
            case 3 -> new BlockPos(z, y, -x);
            default -> offset;
        };
    }
}
