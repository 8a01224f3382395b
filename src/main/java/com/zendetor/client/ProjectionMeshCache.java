/*
 * Keeps ghost-block preview meshes cached per chunk section and draws them each frame. update
 * groups the ghost cells by section, closes sections that are no longer used, and sets each
 * section's wanted list. render rebuilds visible sections that are out of date, nearest first,
 * within a per-frame cell budget, then draws the translucent models and the line boxes far to
 * near, each with its own camera-relative matrix. Each Section owns its vertex buffers and any
 * in-progress byte buffers until close releases them, and a resource reload bumps a static
 * generation so render closes every mesh and rebuilds it.
 */
package com.zendetor.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.pipeline.VertexConsumerWrapper;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

final class ProjectionMeshCache {
    /**
     * This budget is shared across all sections in a frame, so a large section can take several
     * frames to finish.
     */
    private static final int REBUILD_CELLS_PER_FRAME = 512;
    /**
     * modelsReloaded increments it, and render compares it with the instance generation.
     */
    private static volatile int resourceGeneration;
    /**
     * Starts at -1, so it never matches resourceGeneration (which starts at 0 and only increases)
     * and the first render syncs it.
     */
    private int generation = -1;
    /**
     * Keyed by SectionPos.asLong of the section that contains each ghost.
     */
    private final Map<Long, Section> sections = new HashMap<>();

    record Ghost(BlockPos pos, BlockState state, boolean conflict) {}

    static void modelsReloaded() { resourceGeneration++; }

    void clear() { sections.values().forEach(Section::close); sections.clear(); }

    /**
     * Sections present in both the old and the new cell sets keep their built buffers, which are
     * still drawn until a rebuild for the new wanted list finishes.
     */
    void update(Iterable<Ghost> cells) {
        var next = new LinkedHashMap<Long, List<Ghost>>();
        for (var cell : cells) next.computeIfAbsent(SectionPos.asLong(cell.pos()), key -> new ArrayList<>()).add(cell);
        // Sections with no cells in the new set are closed to free their GPU buffers and builders.
        sections.entrySet().removeIf(entry -> {
            if (next.containsKey(entry.getKey())) return false;
            entry.getValue().close();
            return true;
        });
        // wanted becomes an immutable copy; render detects changes by comparing it with built
        // using equals.
        next.forEach((key, ghosts) -> sections.computeIfAbsent(key, Section::new).wanted = List.copyOf(ghosts));
    }

    void render(RenderLevelStageEvent event) {
        // Resource reload invalidates every baked mesh
        if (generation != resourceGeneration) { generation = resourceGeneration; sections.values().forEach(Section::close); }
        if (sections.isEmpty()) return;
        Vec3 camera = event.getCamera().getPosition();
        // Sections are filtered by the frustum and sorted nearest first, so the rebuild budget
        // goes to the closest sections.
        var visible = sections.values().stream()
                .filter(section -> event.getFrustum().isVisible(section.bounds))
                .sorted(Comparator.comparingDouble(section -> section.bounds.getCenter().distanceToSqr(camera)))
                .toList();
        int budget = REBUILD_CELLS_PER_FRAME;
        for (var section : visible) {
            // rebuild returns the number of cells it processed. For example, with two stale
            // sections of 400 cells, the first finishes and leaves 112, and the second builds 112
            // cells and continues next frame.
            if (!section.wanted.equals(section.built)) budget -= section.rebuild(budget);
            if (budget <= 0) break;
        }
        // Far to near for translucency
        draw(event, visible.reversed(), RenderType.translucent(), false);
        // Outlines are drawn after the translucent models, in the same far-to-near order.
        draw(event, visible.reversed(), RenderType.lines(), true);
    }

    /**
     * Render state is set up once for the whole list; sections without a buffer for this type are
     * skipped, such as a section whose first build is unfinished or whose mesh came out empty.
     */
    private static void draw(RenderLevelStageEvent event, List<Section> sections, RenderType type, boolean outlines) {
        if (sections.isEmpty()) return;
        Vec3 camera = event.getCamera().getPosition();
        Matrix4f modelView = event.getModelViewMatrix();
        type.setupRenderState();
        try {
            var shader = RenderSystem.getShader();
            // If there is no shader nothing is drawn, but the finally block still unbinds and
            // clears the render state.
            if (shader == null) return;
            var matrix = new Matrix4f();
            for (var section : sections) {
                var buffer = outlines ? section.lines : section.models;
                if (buffer == null) continue;
                sectionModelView(matrix, modelView, section.origin, camera);
                buffer.bind();
                buffer.drawWithShader(matrix, event.getProjectionMatrix(), shader);
            }
        } finally { VertexBuffer.unbind(); type.clearRenderState(); }
    }

    /**
     * The camera offset is computed in double before the cast to float, which keeps the
     * translation small and precise far from the world origin; an origin x of 1600 with the camera
     * at 1605.5 gives -5.5.
     */
    static void sectionModelView(Matrix4f result, Matrix4fc worldView, BlockPos origin, Vec3 camera) {
        result.set(worldView).translate((float) (origin.getX() - camera.x),
                (float) (origin.getY() - camera.y), (float) (origin.getZ() - camera.z));
    }

    private static final class Section {
        final BlockPos origin;
        final AABB bounds;
        /**
         * wanted is the target list, built is what the uploaded buffers show, and building is the
         * snapshot the in-progress rebuild is working through.
         */
        List<Ghost> wanted = List.of(), built = List.of(), building = List.of();
        VertexBuffer models, lines;
        ByteBufferBuilder modelBytes, lineBytes;
        BufferBuilder modelBuilder, lineBuilder;
        /**
         * The index of the next cell in building, kept between calls so a rebuild can resume.
         */
        int cursor;

        Section(long key) {
            origin = SectionPos.of(key).origin();
            // The 16-block cube is inflated by one block so that edge cells' slightly enlarged
            // line boxes stay inside the frustum test.
            bounds = new AABB(origin.getX(), origin.getY(), origin.getZ(),
                    origin.getX() + 16, origin.getY() + 16, origin.getZ() + 16).inflate(1.0);
        }

        // Builds at most limit cells per call and uploads once the whole section is done
        int rebuild(int limit) {
            // A null modelBytes means no rebuild is in progress, so a new one starts from a
            // snapshot of wanted. If wanted changes mid-build, the old snapshot is finished first,
            // and built then differs from wanted, which triggers another rebuild.
            if (modelBytes == null) {
                building = wanted;
                modelBytes = new ByteBufferBuilder(32 * 1024);
                lineBytes = new ByteBufferBuilder(32 * 1024);
                var modelsType = RenderType.translucent();
                var linesType = RenderType.lines();
                modelBuilder = new BufferBuilder(modelBytes, modelsType.mode(), modelsType.format());
                lineBuilder = new BufferBuilder(lineBytes, linesType.mode(), linesType.format());
                cursor = 0;
            }
            var pose = new PoseStack();
            var renderer = Minecraft.getInstance().getBlockRenderer();
            // With an empty building list count is 0 and the upload happens at once; both meshes
            // are then empty and the buffers become null.
            int count = Math.min(limit, building.size() - cursor), stop = cursor + count;
            while (cursor < stop) {
                var ghost = building.get(cursor);
                var local = ghost.pos().subtract(origin);
                // Only states with a MODEL render shape get geometry; other shapes get at most a
                // line box.
                if (ghost.state().getRenderShape() == RenderShape.MODEL) {
                    pose.pushPose();
                    pose.translate(local.getX(), local.getY(), local.getZ());
                    var tinted = new Tint(modelBuilder, ghost.conflict());
                    // Every render-type request goes to the same Tint wrapper, at full brightness
                    // with no overlay.
                    renderer.renderSingleBlock(ghost.state(), pose, ignored -> tinted,
                            LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, ModelData.EMPTY, RenderType.translucent());
                    pose.popPose();
                }
                // Conflicting cells get a red box and air cells a blue one; the 0.004 inflate
                // keeps lines from z-fighting with block faces.
                if (ghost.conflict() || ghost.state().isAir()) LevelRenderer.renderLineBox(pose, lineBuilder,
                        new AABB(local).inflate(0.004), ghost.conflict() ? 1 : .12f,
                        ghost.conflict() ? .08f : .48f, ghost.conflict() ? .08f : .82f, ghost.conflict() ? 1 : .55f);
                cursor++;
            }
            // Upload happens only after the last cell is built, and the previous buffers are
            // closed first so the section never holds two sets.
            if (cursor == building.size()) {
                if (models != null) models.close(); if (lines != null) lines.close();
                models = upload(modelBuilder); lines = upload(lineBuilder); built = building;
                releaseBuilders();
            }
            return count;
        }

        private static VertexBuffer upload(BufferBuilder builder) {
            var mesh = builder.build();
            // build returns null when nothing was written, which leaves the section without that
            // buffer.
            if (mesh == null) return null;
            var buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
            // A buffer whose upload fails is closed before the exception is rethrown, and the
            // buffer is unbound in every case.
            try { buffer.bind(); buffer.upload(mesh); return buffer; }
            catch (RuntimeException failure) { buffer.close(); throw failure; }
            finally { VertexBuffer.unbind(); }
        }

        private void releaseBuilders() {
            if (modelBytes != null) modelBytes.close();
            if (lineBytes != null) lineBytes.close();
            // Nulling modelBytes is what makes the next rebuild call start over from wanted.
            modelBytes = lineBytes = null;
            modelBuilder = lineBuilder = null;
        }

        void close() {
            if (models != null) models.close(); if (lines != null) lines.close();
            // built is reset to an empty list so that render sees it differs from wanted and
            // rebuilds the section.
            models = lines = null; built = building = List.of();
            releaseBuilders();
        }
    }

    // Tints ghost blocks red on conflict, otherwise cyan, at reduced alpha
    private static final class Tint extends VertexConsumerWrapper {
        private final boolean conflict;

        Tint(VertexConsumer parent, boolean conflict) { super(parent); this.conflict = conflict; }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            // A white vertex (255,255,255,255) becomes (255,40,40,163) for a conflict and
            // (107,183,255,163) otherwise, with each channel truncated by the int cast.
            parent.setColor((int) (r * (conflict ? 1f : .42f)), (int) (g * (conflict ? .16f : .72f)),
                    (int) (b * (conflict ? .16f : 1f)), (int) (a * .64f));
            return this;
        }
    }
}
