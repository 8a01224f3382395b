/*
 * Draws missing-block projections for factory controllers on the client. Each level render, at
 * most every 10 game ticks or when the level changes, it rebuilds a list of ghost blocks from
 * nearby controllers and hands it to the shared ProjectionMeshCache, then renders that cache every
 * frame. cachedLevel and checkedAt record what the cache was built for; resetting them forces a
 * rebuild on the next render.
 */
package com.zendetor.client;

import com.zendetor.FactoryComponentBlock;
import com.zendetor.FactoryControllerBlockEntity;
import com.zendetor.factory.FactoryFormation;
import com.zendetor.factory.FactoryStructure;
import com.zendetor.factory.FactoryStructures;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

@EventBusSubscriber(modid = "ae2mm", value = Dist.CLIENT)
public final class FactoryProjectionRenderer {
    private static final ProjectionMeshCache MESHES = new ProjectionMeshCache();
    private static ClientLevel cachedLevel;
    private static long checkedAt = Long.MIN_VALUE;

    private FactoryProjectionRenderer() {
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        // Only unloading the level the cache was built from resets it; other unloads are ignored.
        if (event.getLevel() == cachedLevel) {
            cachedLevel = null;
            checkedAt = Long.MIN_VALUE;
            MESHES.clear();
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Work happens once per frame, at the stage after block entities.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) {
            return;
        }
        var minecraft = Minecraft.getInstance();
        var level = minecraft.level;
        if (level == null || minecraft.player == null || !FactoryStructures.enabled()) {
            MESHES.clear();
            // Nulling cachedLevel makes the next valid frame rebuild from scratch.
            cachedLevel = null;
            return;
        }
        // Example: checked at game time 100, the next rebuild happens at 110 or later; a new level
        // also clears the old meshes first.
        if (cachedLevel != level || checkedAt == Long.MIN_VALUE || level.getGameTime() - checkedAt >= 10L) {
            if (cachedLevel != level) {
                MESHES.clear();
            }
            cachedLevel = level;
            checkedAt = level.getGameTime();
            MESHES.update(findProjections(level));
        }
        MESHES.render(event);
    }

    private static List<ProjectionMeshCache.Ghost> findProjections(ClientLevel level) {
        var formations = new LinkedHashSet<FactoryFormation>();
        // Player's chunk coordinates; the loops cover the 7×7 chunks around it.
        int cx = Minecraft.getInstance().player.blockPosition().getX() >> 4;
        int cz = Minecraft.getInstance().player.blockPosition().getZ() >> 4;
        for (int x = cx - 3; x <= cx + 3; x++) {
            for (int z = cz - 3; z <= cz + 3; z++) {
                // The false flag asks only for chunks already present; absent chunks come back
                // null and are skipped.
                var chunk = level.getChunkSource().getChunk(x, z, ChunkStatus.FULL, false);
                if (chunk == null) {
                    continue;
                }
                for (var entity : chunk.getBlockEntities().values()) {
                    // 4096 is 64 squared, so only controllers within 64 blocks of the player,
                    // measured from the block centre, take part.
                    if (entity instanceof FactoryControllerBlockEntity controller
                            && controller.projectionEnabled() &&
                            !(entity.getBlockPos()
                                    .distToCenterSqr(Minecraft.getInstance().player.position()) > 4096.0)) {
                        var formation = controller.formation();
                        // A controller without a formation gets a prospective one built from its
                        // facing and position.
                        if (formation == null) {
                            formation = FactoryStructures.prospective(FactoryStructures.view(level),
                                    controller.getBlockState().getValue(FactoryComponentBlock.FACING),
                                    controller.getBlockPos());
                        }
                        // The set keeps discovery order and drops formations that are equal.
                        formations.add(formation);
                    }
                }
            }
        }
        // Keyed by position with putIfAbsent, so when formations overlap the first one to claim a
        // position decides its ghost.
        var states = new LinkedHashMap<BlockPos, ProjectionMeshCache.Ghost>();
        var structure = FactoryStructure.definition();
        var view = FactoryStructures.view(level);
        for (var formation : formations) {
            for (var cell : structure.cells()) {
                var position = formation.position(cell.offset());
                // Unloaded positions, generated cells and cells the structure already accepts get
                // no ghost; the last argument is true when something other than air occupies the
                // position.
                if (view.loaded(position) && !cell.generated()) {
                    if (structure.accepts(cell, view, position, formation.quarterTurns())) {
                        continue;
                    }
                    states.putIfAbsent(position, new ProjectionMeshCache.Ghost(position,
                            cell.placementState(formation.quarterTurns()),
                            !view.state(position).isAir()));
                }
            }
            // Optional pattern positions not holding PATTERN get an air ghost, flagged when
            // acceptsOptionalPattern rejects what is there.
            for (var offset : structure.optionalPatternOffsets()) {
                var position = formation.position(offset);
                if (view.loaded(position)
                        && !FactoryStructure.PATTERN.equals(view.block(position))) {
                    states.putIfAbsent(position,
                            new ProjectionMeshCache.Ghost(position, Blocks.AIR.defaultBlockState(),
                                    !structure.acceptsOptionalPattern(view, position)));
                }
            }
        }
        return new ArrayList<>(states.values());
    }
}
