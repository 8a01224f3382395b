/*
 * Connects the template to a live Level. It wraps the level as a View, finds or predicts a
 * formation relative to a controller, and pushes the result onto controller block entities, casing
 * blocks and pattern block entities. refresh searches for a formation and hands it to
 * confirmPlacement, which passes the old and new formations to MultiblockChunks.factory before
 * update records the result. update can also be called directly, and then no check time is
 * recorded. refresh and update do nothing on the client.
 */
package com.zendetor.factory;

import com.zendetor.FactoryCasingBlock;
import com.zendetor.FactoryControllerBlockEntity;
import com.zendetor.FactoryPatternBlockEntity;
import com.zendetor.structure.MultiblockChunks;

import java.util.HashSet;
import java.util.LinkedHashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.ModList;

/** Minecraft bridge for {@link FactoryStructure}. */
public final class FactoryStructures {
    private static final ResourceLocation AIR = ResourceLocation.parse("minecraft:air");

    private FactoryStructures() {}

    public static boolean enabled() {
        // Requires Mekanism to be loaded and every main-cell block to be registered; refresh
        // treats a disabled structure as having no formation.
        return ModList.get().isLoaded("mekanism") && FactoryStructure.definition().blocksAvailable();
    }

    public static FactoryStructure.View view(Level level) {
        return new FactoryStructure.View() {
            @Override
            public boolean loaded(BlockPos position) {
                // Positions outside build height or in unloaded chunks count as not loaded, which
                // the matchers treat as failure.
                return !level.isOutsideBuildHeight(position) && level.hasChunkAt(position);
            }

            @Override
            public ResourceLocation block(BlockPos position) {
                return BuiltInRegistries.BLOCK
                        .getKey(state(position).getBlock());
            }

            @Override
            public BlockState state(BlockPos position) {
                return level.getBlockState(position);
            }
        };
    }

    public static FactoryFormation prospective(Direction facing, BlockPos controller) {
        return prospective(null, facing, controller);
    }

    /**
     * Predicts placement for a controller facing a given way. turns is the first quarter turn that
     * rotates the template front onto facing; if none does, as with a vertical facing, it stops at
     * 3. Without a view, the first controller offset wins outright. With a view, each controller
     * offset is scored and the best one is returned.
     */
    public static FactoryFormation prospective(FactoryStructure.View view, Direction facing, BlockPos controller) {
        var structure = FactoryStructure.definition();
        int turns = 0;
        while (turns < 3 && FactoryFormation.rotation(turns).rotate(structure.front()) != facing) turns++;
        FactoryFormation best = null;
        int bestConflicts = Integer.MAX_VALUE;
        int bestMissing = Integer.MAX_VALUE;
        for (var controllerOffset : structure.controllerOffsets()) {
            var rotatedControllerOffset = FactoryFormation.rotate(controllerOffset, turns);
            var candidate = new FactoryFormation(controller.subtract(rotatedControllerOffset), turns);
            if (view == null) return candidate;
            int conflicts = 0;
            int missing = 0;
            for (var cell : structure.cells()) {
                var position = candidate.position(cell.offset());
                // Unloaded cells count as conflicts, not as missing blocks.
                if (!view.loaded(position)) {
                    conflicts++;
                    continue;
                }
                var actual = view.block(position);
                if (structure.accepts(cell, view, position, turns)) continue;
                var actualState = view.state(position);
                // Air where a block is expected only counts as missing and could be filled; any
                // other wrong block is a conflict.
                boolean empty = actualState == null ? AIR.equals(actual) : actualState.isAir();
                if (empty) missing++;
                else conflicts++;
            }
            for (var pattern : structure.optionalPatternOffsets()) {
                var position = candidate.position(pattern);
                if (!view.loaded(position) || !structure.acceptsOptionalPattern(view, position)) {
                    conflicts++;
                }
            }
            // Fewest conflicts wins, then fewest missing; on a full tie the earlier controller
            // offset is kept. Example: 0 conflicts with 40 missing loses to 0 conflicts with 12
            // missing.
            if (conflicts < bestConflicts || conflicts == bestConflicts && missing < bestMissing) {
                best = candidate;
                bestConflicts = conflicts;
                bestMissing = missing;
            }
        }
        return best;
    }

    public static void refreshIfDue(FactoryControllerBlockEntity controller) {
        var level = controller.getLevel();
        // Runs the full search only when the controller's check schedule says it is due at the
        // current game time.
        if (level != null && controller.structureCheck().due(level.getGameTime())) refresh(controller);
    }

    public static void refresh(FactoryControllerBlockEntity controller) {
        var level = controller.getLevel();
        if (level == null || level.isClientSide) return;
        // The current formation is passed so that find can keep it without a rotation search.
        var next = enabled()
                ? FactoryStructure.definition().find(view(level), controller.getBlockPos(), controller.formation())
                : null;
        confirmPlacement(controller, next);
    }

    public static void confirmPlacement(FactoryControllerBlockEntity controller, FactoryFormation next) {
        var level = controller.getLevel();
        MultiblockChunks.factory(level, controller.formation(), next);
        update(controller, next, true);
    }

    public static void update(FactoryControllerBlockEntity controller, FactoryFormation next) {
        update(controller, next, false);
    }

    /**
     * When validated is true, the check time is recorded on the caller and on every member that
     * gets reassigned.
     */
    private static void update(FactoryControllerBlockEntity controller, FactoryFormation next, boolean validated) {
        var level = controller.getLevel();
        if (level == null || level.isClientSide) return;
        var previous = controller.formation();
        if (validated) controller.structureCheck().checked(level.getGameTime());
        // An insertion-ordered set of the caller plus every controller position of the old and new
        // formations, with overlaps removed.
        var controllers = new LinkedHashSet<BlockPos>();
        controllers.add(controller.getBlockPos());
        if (previous != null) {
            FactoryStructure.definition().controllerOffsets()
                    .forEach(offset -> controllers.add(previous.position(offset)));
        }
        if (next != null) {
            FactoryStructure.definition().controllerOffsets()
                    .forEach(offset -> controllers.add(next.position(offset)));
        }
        for (var position : controllers) {
            if (!level.hasChunkAt(position)
                    || !(level.getBlockEntity(position) instanceof FactoryControllerBlockEntity member)) {
                continue;
            }
            boolean belongsToNextFormation = next != null && FactoryStructure.definition().controllerOffsets()
                    .stream().anyMatch(offset -> next.position(offset).equals(position));
            // Only the caller, members of the new formation, and controllers that shared the old
            // formation are touched; controllers of unrelated formations at these positions stay
            // as they are. Touched members outside the new formation are cleared to null.
            if (belongsToNextFormation
                    || member == controller
                    || previous != null && previous.equals(member.formation())) {
                if (validated) member.structureCheck().checked(level.getGameTime());
                member.setFormation(belongsToNextFormation ? next : null);
                // New members copy the caller's projection setting.
                if (belongsToNextFormation) member.setProjectionState(controller.projectionEnabled());
            }
        }
        // Unforms the old parts except those the new formation also covers, then marks every part
        // of the new formation as formed.
        if (previous != null && !previous.equals(next)) updateParts(level, previous, next);
        if (next != null) updateParts(level, next, next);
    }

    private static void updateParts(Level level, FactoryFormation formation, FactoryFormation next) {
        var casingParts = new HashSet<BlockPos>();
        var patternParts = new HashSet<BlockPos>();
        // When same is true, every part of formation is formed. Otherwise a part stays formed only
        // if next also has a casing or pattern at that position.
        boolean same = formation.equals(next);
        var structure = FactoryStructure.definition();
        if (next != null && !same) {
            structure.casingOffsets().forEach(offset -> casingParts.add(next.position(offset)));
            structure.patternOffsets().forEach(offset -> patternParts.add(next.position(offset)));
        }
        for (var offset : structure.casingOffsets()) {
            var position = formation.position(offset);
            if (level.isOutsideBuildHeight(position) || !level.hasChunkAt(position)) continue;
            boolean formed = same || casingParts.contains(position);
            var state = level.getBlockState(position);
            // Writes the block only when FORMED actually changes, notifying clients.
            if (state.getBlock() instanceof FactoryCasingBlock
                    && state.getValue(FactoryCasingBlock.FORMED) != formed) {
                level.setBlock(position, state.setValue(FactoryCasingBlock.FORMED, formed), Block.UPDATE_CLIENTS);
            }
        }
        for (var offset : structure.patternOffsets()) {
            var position = formation.position(offset);
            if (level.isOutsideBuildHeight(position) || !level.hasChunkAt(position)) continue;
            if (level.getBlockEntity(position) instanceof FactoryPatternBlockEntity pattern) {
                pattern.setStructureFormed(same || patternParts.contains(position));
            }
        }
    }
}
