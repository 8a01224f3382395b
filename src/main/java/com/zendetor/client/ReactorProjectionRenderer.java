/*
 * Draws ghost blocks where reactor structure cells around nearby projection-enabled controllers
 * are missing or hold the wrong block. At the AFTER_BLOCK_ENTITIES render stage, the ghost list is
 * rebuilt at most every 10 game ticks, or at once on a level change, by scanning loaded chunks
 * near the player. The shared ProjectionMeshCache then draws it every frame. cachedLevel and
 * checkedAt record the last rebuild, and a level unload, a missing player or disabled structures
 * clear the cache.
 */
package com.zendetor.client;

import com.zendetor.ReactorComponentBlock;
import com.zendetor.ReactorControllerBlockEntity;
import com.zendetor.reactor.ReactorFormation;
import com.zendetor.reactor.ReactorStructure;
import com.zendetor.reactor.ReactorStructures;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

@EventBusSubscriber(modid = "ae2mm", value = Dist.CLIENT)
public final class ReactorProjectionRenderer {
    /**
     * Static and shared across events; holds the ghosts from the last rebuild until the next
     * update or clear.
     */
    private static final ProjectionMeshCache MESHES = new ProjectionMeshCache();
    private static ClientLevel cachedLevel;
    /**
     * Long.MIN_VALUE means no rebuild has happened yet and forces one on the next frame.
     */
    private static long checkedAt = Long.MIN_VALUE;

    private ReactorProjectionRenderer() {
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        // Other levels unloading leave the cache alone.
        if (event.getLevel() == cachedLevel) {
            cachedLevel = null;
            checkedAt = Long.MIN_VALUE;
            MESHES.clear();
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Every other stage is ignored, so the work runs once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        var level = minecraft.level;
        // Setting cachedLevel to null guarantees a rebuild once a level and player are available
        // again.
        if (level == null || minecraft.player == null || !ReactorStructures.enabled()) {
            MESHES.clear();
            cachedLevel = null;
            return;
        }
        // Rebuild the ghost meshes at most every 10 ticks, or right away after a level change
        if (cachedLevel != level || checkedAt == Long.MIN_VALUE || level.getGameTime() - checkedAt >= 10L) {
            if (cachedLevel != level) {
                // Ghosts from the previous level are dropped before the new list is built.
                MESHES.clear();
            }
            cachedLevel = level;
            checkedAt = level.getGameTime();
            MESHES.update(findProjections(level));
        }
        MESHES.render(event);
    }

    private static List<ProjectionMeshCache.Ghost> findProjections(ClientLevel level) {
        LinkedHashSet<ReactorFormation> formations = new LinkedHashSet<>();
        // A right shift by 4 turns block coordinates into chunk coordinates; a player at x 100 is
        // in chunk 6, so chunks 3 to 9 are scanned, 7 by 7 in all.
        int cx = Minecraft.getInstance().player.blockPosition().getX() >> 4;
        int cz = Minecraft.getInstance().player.blockPosition().getZ() >> 4;
        for (int x = cx - 3; x <= cx + 3; x++) {
            for (int z = cz - 3; z <= cz + 3; z++) {
                // Passing false means chunks are not loaded here; unloaded ones come back null and
                // are skipped.
                LevelChunk chunk = level.getChunkSource().getChunk(x, z, ChunkStatus.FULL, false);
                if (chunk == null) {
                    continue;
                }
                for (BlockEntity entity : chunk.getBlockEntities().values()) {
                    // Controllers count only within 64 blocks of the player, compared squared
                    // against 4096; exactly 64 still counts.
                    if (entity instanceof ReactorControllerBlockEntity controller &&
                            controller.projectionEnabled() &&
                            !(entity.getBlockPos().distToCenterSqr(Minecraft.getInstance().player.position()) > 64.0D * 64.0D)) {
                        var formation = controller.formation();
                        // A controller without a formation gets a prospective one, built from its
                        // facing and position, so an unformed reactor still shows where its parts
                        // belong.
                        if (formation == null) {
                            formation = ReactorStructures.prospective(
                                    ReactorStructures.view(level),
                                    controller.getBlockState().getValue(ReactorComponentBlock.FACING),
                                    controller.getBlockPos());
                        }
                        // The set drops formations that compare equal while keeping scan order.
                        formations.add(formation);
                    }
                }
            }
        }
        Map<BlockPos, ProjectionMeshCache.Ghost> states = new LinkedHashMap<>();
        var structure = ReactorStructure.definition();
        var view = ReactorStructures.view(level);
        for (ReactorFormation formation : formations) {
            for (var cell : structure.cells()) {
                var pos = formation.position(cell.offset());
                // A ghost is added only where the position is loaded and the world block differs
                // from the cell's block.
                if (view.loaded(pos) && !cell.block().equals(view.block(pos))) {
                    // putIfAbsent means that where formations overlap, the first one in scan order
                    // decides the ghost. The last flag records whether a non-air block already
                    // fills the spot.
                    states.putIfAbsent(pos, new ProjectionMeshCache.Ghost(pos,
                            structure.state(cell, formation.quarterTurns()),
                            !level.getBlockState(pos).isAir()));
                }
            }
        }
        return new ArrayList<>(states.values());
    }
}
