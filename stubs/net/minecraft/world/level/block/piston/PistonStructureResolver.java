// Stand-in for Minecraft's PistonStructureResolver: the line of blocks a piston would push or destroy.
package net.minecraft.world.level.block.piston;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;

/**
 * Walks only the straight line ahead, unlike Minecraft, which also moves blocks stuck to slime or
 * honey and stops at the world border; PUSH_ONLY blocks are pulled here too.
 */
public class PistonStructureResolver {
    public static final int MAX_PUSH_DEPTH = 12;

    private final Level level;
    private final BlockPos startPos;
    private final Direction pushDirection;
    private final List<BlockPos> toPush = new ArrayList<>();
    private final List<BlockPos> toDestroy = new ArrayList<>();

    public PistonStructureResolver(Level level, BlockPos pistonPos, Direction pistonDirection, boolean extending) {
        this.level = level;
        this.pushDirection = extending ? pistonDirection : pistonDirection.getOpposite();
        this.startPos = extending ? pistonPos.relative(pistonDirection) : pistonPos.relative(pistonDirection, 2);
    }

    /** Walks the straight line in front of the piston; false when the line is blocked or too long. */
    public boolean resolve() {
        toPush.clear();
        toDestroy.clear();
        BlockPos pos = startPos;
        while (true) {
            if (level.isOutsideBuildHeight(pos)) return false;
            BlockState state = level.getBlockState(pos);
            if (state.isAir()) return true;
            PushReaction reaction = state.getPistonPushReaction();
            if (reaction == PushReaction.DESTROY) {
                toDestroy.add(pos);
                return true;
            }
            if (reaction == PushReaction.BLOCK || reaction == PushReaction.IGNORE) return false;
            if (toPush.size() >= MAX_PUSH_DEPTH) return false;
            toPush.add(pos);
            pos = pos.relative(pushDirection);
        }
    }

    public List<BlockPos> getToPush() { return toPush; }

    public List<BlockPos> getToDestroy() { return toDestroy; }

}
