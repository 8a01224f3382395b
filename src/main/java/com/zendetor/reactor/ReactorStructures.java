/*
 * Finds and maintains the reactor multiblock formation around a controller block entity.
 * prospective tries one candidate origin per controller offset of the structure definition and
 * keeps the one whose cells best match a world view. refresh runs only on the server: it asks the
 * definition to find a formation, or uses null when the bigreactors mod is absent, updates
 * multiblock chunk tracking with the old and new formation, then calls update. update spreads the
 * result to every controller position of both formations. refreshIfDue calls refresh only when the
 * controller's structure check timer says it is due.
 */
package com.zendetor.reactor;

import com.zendetor.ReactorControllerBlockEntity;
import com.zendetor.structure.MultiblockChunks;

import java.util.LinkedHashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;

public final class ReactorStructures {
    /**
     * Air marks a cell as merely missing; any other wrong block counts as a conflict.
     */
    private static final ResourceLocation AIR = ResourceLocation.parse("minecraft:air");

    private ReactorStructures() {
    }

    public static boolean enabled() {
        return ModList.get().isLoaded("bigreactors");
    }

    /**
     * View over the live level: a position is loaded only inside build height and in a loaded
     * chunk, and a block is reported by its registry key.
     */
    public static ReactorStructure.View view(Level level) {
        return new ReactorStructure.View() {
            @Override
            public boolean loaded(BlockPos pos) {
                return !level.isOutsideBuildHeight(pos) && level.hasChunkAt(pos);
            }

            @Override
            public ResourceLocation block(BlockPos pos) {
                return BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock());
            }
        };
    }

    public static ReactorFormation prospective(Direction facing, BlockPos controller) {
        return prospective(null, facing, controller);
    }

    public static ReactorFormation prospective(ReactorStructure.View view, Direction facing, BlockPos controller) {
        // Quarter turns derived from facing; SOUTH and the vertical directions give 0, so WEST
        // gives 1 and EAST gives 3.
        int turns = switch (facing) {
            case WEST -> 1;
            case NORTH -> 2;
            case EAST -> 3;
            default -> 0;
        };
        ReactorStructure structure = ReactorStructure.definition();
        ReactorFormation best = null;
        int bestConflicts = Integer.MAX_VALUE;
        int bestMissing = Integer.MAX_VALUE;
        for (BlockPos anchor : structure.controllerOffsets()) {
            // The origin is the controller position minus the anchor offset rotated by turns.
            ReactorFormation candidate = new ReactorFormation(
                    controller.subtract(ReactorFormation.rotate(anchor, turns)), turns);
            // Without a view the first anchor's candidate is returned unscored.
            if (view == null) {
                return candidate;
            }
            int conflicts = 0;
            int missing = 0;
            for (ReactorStructure.Cell cell : structure.cells()) {
                BlockPos pos = candidate.position(cell.offset());
                // Unloaded cells count as conflicts rather than missing, so a candidate reaching
                // into unloaded chunks ranks below one that only needs blocks placed.
                if (!view.loaded(pos)) {
                    conflicts++;
                    continue;
                }
                ResourceLocation actual = view.block(pos);
                if (cell.block().equals(actual)) {
                    continue;
                }
                if (AIR.equals(actual)) missing++;
                else conflicts++;
            }
            // Fewer conflicts win first, then fewer missing: (0 conflicts, 5 missing) beats (1,
            // 0). Strict comparisons keep the earlier anchor on a full tie.
            if (conflicts < bestConflicts || conflicts == bestConflicts && missing < bestMissing) {
                best = candidate;
                bestConflicts = conflicts;
                bestMissing = missing;
            }
        }
        // Null only when the definition has no controller offsets.
        return best;
    }

    public static void refreshIfDue(ReactorControllerBlockEntity controller) {
        Level level = controller.getLevel();
        if (level != null && controller.structureCheck().due(level.getGameTime())) {
            refresh(controller);
        }
    }

    public static void refresh(ReactorControllerBlockEntity controller) {
        Level level = controller.getLevel();
        if (level == null || level.isClientSide) {
            return;
        }
        ReactorFormation next = enabled()
                ? ReactorStructure.definition().find(view(level), controller.getBlockPos(), controller.formation()) : null;
        // Chunk tracking gets the old formation before update overwrites the controller's own.
        MultiblockChunks.reactor(level, controller.formation(), next);
        update(controller, next);
    }

    public static void update(ReactorControllerBlockEntity controller, ReactorFormation next) {
        Level level = controller.getLevel();
        if (level == null || level.isClientSide) {
            return;
        }
        ReactorFormation previous = controller.formation();
        // Records the check time that refreshIfDue's due test is based on.
        controller.structureCheck().checked(level.getGameTime());
        // The linked set removes positions shared by the controller and both formations and visits
        // the controller first.
        LinkedHashSet<BlockPos> positions = new LinkedHashSet<>();
        positions.add(controller.getBlockPos());
        if (previous != null) {
            ReactorStructure.definition().controllerOffsets()
                    .forEach(offset -> positions.add(previous.position(offset)));
        }
        if (next != null) {
            ReactorStructure.definition().controllerOffsets()
                    .forEach(offset -> positions.add(next.position(offset)));
        }
        for (BlockPos pos : positions) {
            // Skips positions in unloaded chunks and positions without a reactor controller
            // entity.
            if (!level.hasChunkAt(pos) || !(level.getBlockEntity(pos) instanceof ReactorControllerBlockEntity member)) {
                continue;
            }
            boolean belongsToNext = next != null && ReactorStructure.definition().controllerOffsets().stream()
                    .anyMatch(offset -> next.position(offset).equals(pos));
            // Members of next adopt it. The calling controller and former members still holding
            // previous are cleared, while controllers belonging to some other formation are left
            // alone.
            if (belongsToNext || member == controller || previous != null && previous.equals(member.formation())) {
                member.structureCheck().checked(level.getGameTime());
                member.setFormation(belongsToNext ? next : null);
                if (belongsToNext) {
                    // New members copy the calling controller's projection setting.
                    member.setProjectionState(controller.projectionEnabled());
                }
            }
        }
    }
}
