/*
 * Draws client-side previews around multiblock display controllers. Every ten game ticks it scans
 * the 9×9 chunks around the player for MultiblockDisplayBlockEntity instances. It turns
 * projection-enabled ones within 64 blocks into formations and records each structure cell whose
 * block does not match as a ghost, which a shared mesh cache then holds. It also remembers
 * controllers for an occultism ritual preview. Every frame at the block-entity stage it draws the
 * cached ghosts, then each live ritual controller's scaled preview model and beam. The static
 * fields are shared scan state, cleared whenever the level changes, disappears or unloads.
 */
package com.zendetor.client;

import com.zendetor.EnergyHubOperations;
import com.zendetor.ImmersiveTowerOperations;
import com.zendetor.ModBlocks;
import com.zendetor.MultiblockDisplayBlockEntity;
import com.zendetor.MysticProjectionOperations;
import com.zendetor.structure.EnergyHubFormation;
import com.zendetor.structure.ImmersiveTowerFormation;
import com.zendetor.structure.MysticProjectionFormation;
import com.zendetor.structure.MysticProjectionStructure;
import com.zendetor.structure.MysticRitualAnimation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

@EventBusSubscriber(modid = "ae2mm", value = Dist.CLIENT)
public final class MysticProjectionRenderer {
    /**
     * Ghost meshes are rebuilt only on scan ticks but rendered every frame from this cache.
     */
    private static final ProjectionMeshCache MESHES = new ProjectionMeshCache();
    private static ClientLevel cachedLevel;
    /**
     * Game time of the last scan; Long.MIN_VALUE marks that no scan has happened and forces the
     * next one.
     */
    private static long checkedAt = Long.MIN_VALUE;
    /**
     * Immutable snapshot from the last scan, so entries may be up to ten ticks stale and are
     * rechecked before drawing.
     */
    private static List<MultiblockDisplayBlockEntity> ritualControllers = List.of();

    private MysticProjectionRenderer() {
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        // Unloads of levels other than the cached one leave the state untouched.
        if (event.getLevel() == cachedLevel) {
            reset();
        }
    }

    private static void reset() {
        MESHES.clear();
        cachedLevel = null;
        checkedAt = Long.MIN_VALUE;
        ritualControllers = List.of();
        // Occultism preview meshes are cleared here too, so they do not outlive the level they
        // were built for.
        MysticOccultismPreview.clearMeshes();
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // The event fires for several stages per frame; only this one does any work, so the scan
        // and drawing happen once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        LocalPlayer player = minecraft.player;
        if (level == null || player == null) {
            if (cachedLevel != null) {
                reset();
            }
            return;
        }

        // A different level means every cached formation and controller is invalid, so reset
        // precedes the scan check.
        if (cachedLevel != level) {
            reset();
        }

        long gameTime = level.getGameTime();
        // Rescans on the first frame, when game time went backwards, or after ten ticks. Example:
        // checkedAt 100 skips at 109 and rescans at 110.
        if (checkedAt == Long.MIN_VALUE || gameTime < checkedAt || gameTime - checkedAt >= 10L) {
            cachedLevel = level;
            checkedAt = gameTime;

            LinkedHashSet<MysticProjectionFormation> formations = new LinkedHashSet<>();
            LinkedHashSet<EnergyHubFormation> energyHubs = new LinkedHashSet<>();
            LinkedHashSet<ImmersiveTowerFormation> towers = new LinkedHashSet<>();
            var ritual = new ArrayList<MultiblockDisplayBlockEntity>();
            boolean occultism = MysticOccultismPreview.available();
            // Shifting by 4 gives chunk coordinates; the loops cover a radius of four chunks
            // around the player, 81 chunks.
            int originChunkX = player.blockPosition().getX() >> 4;
            int originChunkZ = player.blockPosition().getZ() >> 4;
            for (int chunkX = originChunkX - 4; chunkX <= originChunkX + 4; chunkX++) {
                for (int chunkZ = originChunkZ - 4; chunkZ <= originChunkZ + 4; chunkZ++) {
                    // With load set to false, chunks that are not already present at FULL status
                    // come back null and are skipped rather than loaded.
                    LevelChunk chunk = level.getChunkSource().getChunk(chunkX, chunkZ, ChunkStatus.FULL, false);
                    if (chunk == null) {
                        continue;
                    }
                    for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
                        if (blockEntity instanceof MultiblockDisplayBlockEntity display) {
                            // Ritual controllers are collected whenever the occultism preview is
                            // available and the display has a wall front, regardless of projection
                            // settings or distance.
                            if (occultism && display.displayWallFront() != null) {
                                ritual.add(display);
                            }
                            // 4096 is 64 squared, so only displays within 64 blocks of the player
                            // project. A tower selection or role wins over an energy hub, and
                            // anything else is treated as a mystic projection. The sets drop
                            // placements that compare equal, keeping the order in which they were
                            // first found.
                            if (display.projectionEnabled() && display.getBlockPos().distToCenterSqr(player.position()) <= 4096.0) {
                                if (display.immersiveTowerSelected()
                                        || display.role() == MultiblockDisplayBlockEntity.Role.IMMERSIVE_TOWER_CONTROLLER) {
                                    towers.add(ImmersiveTowerOperations.placement(display));
                                } else if (display.energyHubSelected()
                                        || display.role() == MultiblockDisplayBlockEntity.Role.ENERGY_HUB_CONTROLLER) {
                                    energyHubs.add(EnergyHubOperations.placement(display));
                                } else {
                                    formations.add(MysticProjectionOperations.placement(display));
                                }
                            }
                        }
                    }
                }
            }

            ritualControllers = List.copyOf(ritual);
            // Keyed by position with putIfAbsent, so where structures overlap the first claim
            // wins: projections, then energy hubs, then towers.
            LinkedHashMap<BlockPos, ProjectionMeshCache.Ghost> ghosts = new LinkedHashMap<>();
            if (!formations.isEmpty()) {
                for (MysticProjectionFormation formation : formations) {
                    for (MysticProjectionStructure.Cell cell : MysticProjectionStructure.definition().cells()) {
                        BlockPos position = cell.position(formation.origin(), formation.rotation());
                        // Unloaded positions cannot be compared, so they get no ghost.
                        if (!level.hasChunkAt(position)) {
                            continue;
                        }
                        BlockState current = level.getBlockState(position);
                        // The ghost shows the rotated placement state, and its flag records
                        // whether a non-air block currently occupies the spot.
                        if (!cell.matches(current)) {
                            ghosts.putIfAbsent(position, new ProjectionMeshCache.Ghost(
                                    position,
                                    cell.placementState(formation.rotation()),
                                    !current.isAir()));
                        }
                    }
                }
            }
            if (!energyHubs.isEmpty()) {
                for (EnergyHubFormation formation : energyHubs) {
                    for (MysticProjectionStructure.Cell cell : EnergyHubFormation.definition().cells()) {
                        BlockPos position = formation.position(cell.offset());
                        if (!level.hasChunkAt(position)) {
                            continue;
                        }
                        BlockState current = level.getBlockState(position);
                        BlockState expected = cell.placementState(formation.rotation());
                        // Energy hub cells only need the right block, except display-block cells,
                        // which must match the exact rotated state.
                        if (!current.is(expected.getBlock())
                                || (cell.state().is(ModBlocks.AE_MULTIBLOCK_DISPLAY.get()) && current != expected)) {
                            ghosts.putIfAbsent(position, new ProjectionMeshCache.Ghost(
                                    position,
                                    expected,
                                    !current.isAir()));
                        }
                    }
                }
            }
            for (ImmersiveTowerFormation tower : towers) {
                for (MysticProjectionStructure.Cell cell : ImmersiveTowerFormation.definition().cells()) {
                    BlockPos position = tower.position(cell.offset());
                    if (!level.hasChunkAt(position)) {
                        continue;
                    }
                    BlockState current = level.getBlockState(position);
                    BlockState expected = cell.placementState(tower.rotation());
                    // Tower cells require exact state equality.
                    if (current != expected) {
                        ghosts.putIfAbsent(position, new ProjectionMeshCache.Ghost(
                                position,
                                expected,
                                !current.isAir()));
                    }
                }
            }
            // The cache receives the ghost list only on scan ticks; the render call below reuses
            // it on the frames in between.
            MESHES.update(ghosts.values());
        }

        MESHES.render(event);
        renderRituals(minecraft, level, event);
    }

    private static void renderRituals(Minecraft minecraft, ClientLevel level, RenderLevelStageEvent event) {
        if (ritualControllers.isEmpty()) {
            return;
        }
        Vec3 camera = event.getCamera().getPosition();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        // Adds the partial tick so the ritual animation advances smoothly between game ticks.
        double gameTime = level.getGameTime() + event.getPartialTick().getGameTimeDeltaPartialTick(false);
        boolean drew = false;
        var beams = new ArrayList<MysticProjectionBeam>();

        for (MultiblockDisplayBlockEntity controller : ritualControllers) {
            Direction front = controller.displayWallFront();
            if (front == null || controller.effectsDisabled() || controller.isRemoved()) {
                continue;
            }
            // The scan snapshot may be stale, so controllers are skipped if their chunk is gone or
            // a different block entity now sits at their position.
            if (!level.hasChunkAt(controller.getBlockPos()) || level.getBlockEntity(controller.getBlockPos()) != controller) {
                continue;
            }

            var formation = MysticProjectionFormation.at(controller.getBlockPos(), front, 1);
            var markers = MysticProjectionStructure.definition().markers();
            // The preview is centered on the magma marker of the formation and the beam starts
            // there; the white wool marker is passed to the animation as its second point.
            Vec3 fullCenter = Vec3.atCenterOf(formation.at(markers.magma()));
            Vec3 source = Vec3.atCenterOf(formation.at(markers.whiteWool()));

            // Skips rituals whose center is unloaded or more than 96 blocks from the camera; the
            // comparison uses squared distances.
            if (!level.hasChunkAt(BlockPos.containing(fullCenter)) || fullCenter.distanceToSqr(camera) > 96.0 * 96.0) {
                continue;
            }

            ResourceLocation ritualId = controller.clientRitual();
            if (ritualId == null) {
                continue;
            }
            MysticOccultismPreview.Mesh preview = MysticOccultismPreview.mesh(ritualId);
            if (preview == null) {
                continue;
            }

            var animation = MysticRitualAnimation.work(
                    gameTime,
                    ritualId,
                    controller.clientRitualStart(),
                    controller.clientRitualEnd(),
                    preview.smallScale());
            if (!animation.visible()) {
                continue;
            }

            Vec3 projectionCenter = animation.center(fullCenter, source);
            // The beam is kept even if the model itself is culled below; it is null when the
            // projection does not sit above its source.
            var beam = MysticProjectionBeam.forFrame(fullCenter, projectionCenter, preview.bounds(), animation.scale(), preview.smallScale());
            if (beam != null && event.getFrustum().isVisible(beam.bounds())) {
                beams.add(beam);
            }

            // Uses the larger of the X and Z sizes because the model is turned in 90° steps, which
            // can swap those axes. Example: bounds 2×4×3 at scale 0.5 give half-width 0.75 and
            // half-height 1.0.
            double projectedRadius = animation.scale()
                    * Math.max(preview.bounds().getXsize(), preview.bounds().getZsize()) / 2.0;
            double projectedHeight = animation.scale() * preview.bounds().getYsize() / 2.0;
            AABB projectedBounds = new AABB(
                    projectionCenter.x - projectedRadius, projectionCenter.y - projectedHeight,
                    projectionCenter.z - projectedRadius, projectionCenter.x + projectedRadius,
                    projectionCenter.y + projectedHeight, projectionCenter.z + projectedRadius);
            if (!event.getFrustum().isVisible(projectedBounds)) {
                continue;
            }

            // The transforms act on vertices in reverse order: the model is first shifted so its
            // own center is at the origin, then scaled, turned by -90° per rotation step, and
            // finally placed at the camera-relative projection center.
            pose.pushPose();
            try {
                pose.translate(projectionCenter.x - camera.x, projectionCenter.y - camera.y, projectionCenter.z - camera.z);
                pose.mulPose(Axis.YP.rotationDegrees(-90 * formation.rotation().ordinal()));
                pose.scale(animation.scale(), animation.scale(), animation.scale());
                Vec3 previewCenter = preview.center();
                pose.translate(-previewCenter.x, -previewCenter.y, -previewCenter.z);
                MysticOccultismPreview.render(preview, pose.last(), buffers);
                drew = true;
            } finally {
                pose.popPose();
            }
        }

        // The block sheet is flushed only if at least one preview model was drawn.
        if (drew) {
            buffers.endBatch(Sheets.cutoutBlockSheet());
        }
        // All beams share one buffer and one flush; each is translated to its source because its
        // geometry is built relative to that point.
        if (!beams.isEmpty()) {
            RenderType beamType = RenderType.dragonRays();
            VertexConsumer beamBuffer = buffers.getBuffer(beamType);
            for (MysticProjectionBeam beam : beams) {
                Vec3 source = beam.source();
                pose.pushPose();
                try {
                    pose.translate(source.x - camera.x, source.y - camera.y, source.z - camera.z);
                    beam.render(pose.last(), beamBuffer);
                } finally {
                    pose.popPose();
                }
            }
            buffers.endBatch(beamType);
        }
    }
}
