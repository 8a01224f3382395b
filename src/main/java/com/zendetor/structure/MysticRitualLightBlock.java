/*
 * Places an invisible, full-brightness, non-colliding block in an air cell for as long as callers
 * hold a claim on it, then puts back the exact air variant it replaced. Claims are
 * reference-counted per level and position in a static map. `move` takes a claim at a usable spot
 * and drops the caller's previous one, and `release` drops one claim. Each placed light schedules
 * a tick every few game ticks. That tick keeps the light while any claim remains and otherwise
 * turns it back into air, so a light whose claims are gone reverts by itself on its next check.
 */
package com.zendetor.structure;

import com.mojang.serialization.MapCodec;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Temporary invisible block that supplies light for the module's internal ritual.
 */
public final class MysticRitualLightBlock extends Block {
    private static final MapCodec<MysticRitualLightBlock> CODEC = simpleCodec(MysticRitualLightBlock::new);
    /**
     * Records which air block was replaced: 0 for air, 1 for cave air, 2 for void air, matching
     * airType and restore.
     */
    private static final IntegerProperty AIR_TYPE = IntegerProperty.create("air_type", 0, 2);
    private static final int CLEANUP_DELAY = 4;
    /**
     * Sends the change to clients without notifying neighbours, and suppresses drops when the
     * block is swapped.
     */
    private static final int FLAGS =
            Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE | Block.UPDATE_SUPPRESS_DROPS;
    /**
     * Order tried when the preferred cell is unusable: above first, then below, then the four
     * horizontal sides.
     */
    private static final Direction[] FALLBACK = {
        Direction.UP,
        Direction.DOWN,
        Direction.NORTH,
        Direction.SOUTH,
        Direction.WEST,
        Direction.EAST
    };
    /**
     * Claim counts per position; weak keys let a discarded level's entry be collected along with
     * the level.
     */
    private static final Map<ServerLevel, Map<BlockPos, Integer>> CLAIMS = new WeakHashMap<>();

    private MysticRitualLightBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(AIR_TYPE, 0));
    }

    public static MysticRitualLightBlock create() {
        return new MysticRitualLightBlock(BlockBehaviour.Properties.of()
                .noCollission()
                .noOcclusion()
                .replaceable()
                .noLootTable()
                .pushReaction(PushReaction.DESTROY)
                .lightLevel(state -> 15));
    }

    @Override
    protected MapCodec<MysticRitualLightBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> states) {
        states.add(AIR_TYPE);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    protected VoxelShape getShape(
            BlockState state,
            BlockGetter level,
            BlockPos pos,
            CollisionContext context) {
        return Shapes.empty();
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        return true;
    }

    @Override
    protected void onPlace(
            BlockState state,
            Level level,
            BlockPos pos,
            BlockState oldState,
            boolean movedByPiston) {
        // Only a fresh placement starts the cleanup loop, so replacing one light state with
        // another does not start a second chain.
        if (level instanceof ServerLevel server && !oldState.is(this)) {
            server.scheduleTick(pos, this, CLEANUP_DELAY);
        }
    }

    @Override
    protected void tick(
            BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        var owners = CLAIMS.get(level);
        if (owners != null && owners.containsKey(pos)) {
            // Still claimed: keep the light and check again later.
            level.scheduleTick(pos, this, CLEANUP_DELAY);
            return;
        }
        restore(level, pos);
    }

    private static int airType(BlockState state) {
        if (state.is(Blocks.AIR)) return 0;
        if (state.is(Blocks.CAVE_AIR)) return 1;
        if (state.is(Blocks.VOID_AIR)) return 2;
        // -1 marks any non-air block, which canUse and move treat as unusable.
        return -1;
    }

    private void restore(ServerLevel level, BlockPos pos) {
        // Returns without touching unloaded chunks.
        if (!level.hasChunkAt(pos)) return;
        var state = level.getBlockState(pos);
        // Leaves the cell alone if something else has already replaced the light.
        if (!state.is(this)) return;
        var original = switch (state.getValue(AIR_TYPE)) {
            case 1 -> Blocks.CAVE_AIR;
            case 2 -> Blocks.VOID_AIR;
            default -> Blocks.AIR;
        };
        level.setBlock(pos, original.defaultBlockState(), FLAGS);
    }

    private boolean canUse(ServerLevel level, BlockPos pos) {
        if (!level.isInWorldBounds(pos)
                || !level.getWorldBorder().isWithinBounds(pos)
                || !level.hasChunkAt(pos)) return false;
        var state = level.getBlockState(pos);
        // A cell is usable if it already holds a light, so claims can stack on it, or if it is one
        // of the three air blocks.
        return state.is(this) || airType(state) >= 0;
    }

    /**
     * Moves the light from the current position to the preferred one, or to a usable neighbour of it.
     *
     * @return The claimed position, or <code>null</code> if no position could be used.
     */
    public BlockPos move(ServerLevel level, BlockPos current, BlockPos preferred) {
        BlockPos target = null;
        // With no preferred position, or one in an unloaded chunk, target stays null and the
        // current claim is released.
        if (preferred != null && level.hasChunkAt(preferred)) {
            if (canUse(level, preferred)) target = preferred;
            else for (var side : FALLBACK) {
                var candidate = preferred.relative(side);
                if (canUse(level, candidate)) {
                    target = candidate;
                    break;
                }
            }
        }

        if (target == null) {
            release(level, current, true);
            return null;
        }
        // Staying on the same lit cell keeps the existing claim without counting it twice.
        if (target.equals(current) && level.getBlockState(target).is(this)) return current;

        // The old claim is released, restoring its air if no other claim holds it, before the new
        // one is placed; a failure after this returns null with nothing claimed.
        release(level, current, true);
        var state = level.getBlockState(target);
        int air = airType(state);
        // An existing light at the target is shared rather than replaced, keeping the air_type it
        // recorded.
        if (!state.is(this)) {
            if (air < 0 || !level.setBlock(
                    target,
                    defaultBlockState().setValue(AIR_TYPE, air),
                    FLAGS)) {
                return null;
            }
        }
        // Adds one claim; two callers on the same cell give a count of 2, and the light stays
        // until both release.
        CLAIMS.computeIfAbsent(level, ignored -> new HashMap<>()).merge(target, 1, Integer::sum);
        // Ensures a cleanup check is pending for the target, including when the target was an
        // existing light.
        level.scheduleTick(target, this, CLEANUP_DELAY);
        return target;
    }

    public void release(ServerLevel level, BlockPos pos, boolean restore) {
        if (pos == null) return;
        var owners = CLAIMS.get(level);
        if (owners == null || !owners.containsKey(pos)) return;
        // Decrements the count; returning null from the remapper removes the entry when the last
        // claim goes, so remaining is null only then.
        var remaining = owners.computeIfPresent(pos, (ignored, claims) ->
                claims > 1 ? claims - 1 : null);
        if (remaining != null) return;
        // Drops the level's map once it is empty, so the outer map holds no empty entries.
        if (owners.isEmpty()) CLAIMS.remove(level);
        // With restore false the light stays in place, and the scheduled tick later clears it
        // because it is no longer claimed.
        if (restore) restore(level, pos);
    }
}
