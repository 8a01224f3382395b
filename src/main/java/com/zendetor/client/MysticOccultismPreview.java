/*
 * Builds and draws full-bright mesh previews of multiblock structures from their baked block
 * models. currentMesh fetches the ritual multiblock by reflection into the Modonomicon API, and
 * mesh fetches shapes from OccultismRecipes. Both pass through collect, which lists the visible
 * block cells, and bake, which turns each cell's model quads into colored faces plus a bounding
 * box. Results are cached by the identity of the source object and by modelGeneration, which
 * modelsReloaded increments so the next lookup rebakes. render then streams the faces into the
 * cutout block buffer.
 */
package com.zendetor.client;

import com.zendetor.ZendeTor;
import com.zendetor.occultism.OccultismRecipes;
import com.zendetor.structure.MysticRitualAnimation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.model.data.ModelData;

final class MysticOccultismPreview {
    private static final ResourceLocation RITUAL = ResourceLocation.parse("occultism:contact_eldritch_spirit");
    private static final ResourceLocation OTHERSTONE = ResourceLocation.parse("occultism:otherstone");
    private static final ResourceLocation OTHERROCK = ResourceLocation.parse("occultism:otherrock");
    /**
     * Held weakly so the cache does not keep the ritual object alive; a cleared or different
     * reference triggers a rebake.
     */
    private static WeakReference<Object> cachedRitual = new WeakReference<>(null);
    private static Mesh mesh;
    private static final Map<ResourceLocation, Cached> MESHES = new HashMap<>();
    /**
     * Volatile so an increment from modelsReloaded is seen by the code comparing it with each
     * cache's stored generation.
     */
    private static volatile int modelGeneration;
    private record Cached(Object definition, Mesh mesh) {}
    /**
     * Starts at -1 while the generation starts at 0, so the first call always builds.
     */
    private static int cachedGeneration = -1;
    private static int meshesGeneration = -1;
    /**
     * Once set, currentMesh returns null without trying the lookup again.
     */
    private static boolean lookupFailed;

    private MysticOccultismPreview() {}

    static boolean available() { return MysticRitualAnimation.available(); }

    static void modelsReloaded() { modelGeneration++; }

    private record NativeApi(Method instance, Method getMultiblock, Method getSize) {
        /**
         * Returns null when the API classes or methods can't be resolved, which currentMesh treats
         * as no preview.
         */
        static NativeApi resolve() {
            try {
                Class<?> api = Class.forName("com.klikli_dev.modonomicon.api.ModonomiconAPI");
                Class<?> structure = Class.forName(
                        "com.klikli_dev.modonomicon.api.multiblock.Multiblock");
                return new NativeApi(api.getMethod("get"),
                        api.getMethod("getMultiblock", ResourceLocation.class),
                        structure.getMethod("getSize"));
            } catch (ReflectiveOperationException | LinkageError error) {
                ZendeTor.LOGGER.warn("Mystic platform ritual preview API is unavailable",
                        error);
                return null;
            }
        }
    }

    /**
     * Holder class: the reflective lookup runs once, on first use of API from currentMesh, not
     * when the outer class loads.
     */
    private static final class Bridge {
        private static final NativeApi API = NativeApi.resolve();
    }

    static Mesh currentMesh() {
        NativeApi api = Bridge.API;
        if (api == null || lookupFailed) return null;
        try {
            // The API's static get returns its instance, and getMultiblock finds the ritual by id.
            Object ritual = api.getMultiblock().invoke(api.instance().invoke(null), RITUAL);
            // A result that can't be read as a block view drops the cached mesh.
            if (!(ritual instanceof BlockAndTintGetter view)) {
                cachedRitual.clear();
                mesh = null;
                return null;
            }
            // Rebakes only when the lookup returns a different object or models were reloaded.
            if (ritual != cachedRitual.get() || cachedGeneration != modelGeneration) {
                mesh = bake(collect(view, (Vec3i) api.getSize().invoke(ritual)));
                cachedRitual = new WeakReference<>(ritual);
                cachedGeneration = modelGeneration;
            }
            return mesh;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            lookupFailed = true;
            ZendeTor.LOGGER.warn("Could not build the mystic platform ritual preview", error);
            return null;
        }
    }

    static Mesh mesh(ResourceLocation id) {
        // The whole map is dropped when the model generation has changed since it was filled.
        if (modelGeneration != meshesGeneration) {
            MESHES.clear();
            meshesGeneration = modelGeneration;
        }
        var shape = OccultismRecipes.shape(id);
        // An id that no longer has a shape loses its cached entry.
        if (shape == null) { MESHES.remove(id); return null; }
        Cached retained = MESHES.get(id);
        // Compared by reference: a shape whose identity object changed is rebaked.
        if (retained == null || retained.definition() != shape.identity()) {
            retained = new Cached(shape.identity(), bake(collect(shape.view(), shape.size())));
            MESHES.put(id, retained);
        }
        return retained.mesh();
    }

    static void clearMeshes() { MESHES.clear(); }

    record Cell(BlockPos position, BlockState state) {}

    /**
     * Cells come out in y, z, x order; sizes outside 1 to 64 wide and long or 1 to 16 tall give an
     * empty list, so a 65-wide structure shows nothing.
     */
    static List<Cell> collect(BlockAndTintGetter view, Vec3i size) {
        int width = size.getX(), height = size.getY(), length = size.getZ();
        if (width < 1 || length < 1 || height < 1 || width > 64 || length > 64 || height > 16) {
            return List.of();
        }
        ArrayList<Cell> cells = new ArrayList<>();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // A block missing from the registry resolves to null, which no state's block equals, so
        // nothing is filtered for it.
        Block floorStone = BuiltInRegistries.BLOCK.getOptional(OTHERSTONE).orElse(null);
        Block floorRock = BuiltInRegistries.BLOCK.getOptional(OTHERROCK).orElse(null);
        for (int y = 0; y < height; y++) for (int z = 0; z < length; z++) {
            for (int x = 0; x < width; x++) {
                BlockState state = view.getBlockState(cursor.set(x, y, z));
                // Otherstone and otherrock on the bottom layer are skipped, leaving the floor out
                // of the preview.
                if (y == 0 && (state.getBlock() == floorStone || state.getBlock() == floorRock)) {
                    continue;
                }
                // Only blocks drawn by a baked model are kept; air and other render shapes are
                // dropped.
                if (!state.isAir() && state.getRenderShape() == RenderShape.MODEL) {
                    // immutable copies the cursor, which is reused for every position.
                    cells.add(new Cell(cursor.immutable(), state));
                }
            }
        }
        return cells;
    }

    private record Vertex(float x, float y, float z, float u, float v) {}
    private record Face(List<Vertex> vertices, int color, Direction normal) {}
    record Mesh(List<Face> faces, AABB bounds) {
        float smallScale() { return oneBlockScale(bounds); }
        Vec3 center() { return bounds.getCenter(); }
    }

    /**
     * Divides by the largest side, at least 1: bounds of 5 by 3 by 7 give 1/7, and anything under
     * one block gives 1.
     */
    static float oneBlockScale(AABB bounds) {
        return (float) (1.0D / Math.max(1.0D, Math.max(bounds.getXsize(),
                Math.max(bounds.getYsize(), bounds.getZsize()))));
    }

    private static Mesh bake(List<Cell> cells) {
        Minecraft minecraft = Minecraft.getInstance();
        BlockRenderDispatcher renderer = minecraft.getBlockRenderer();
        BlockColors colors = minecraft.getBlockColors();
        // Each cell resets the seed from its state and position, so a cell picks the same model
        // variant on every bake.
        RandomSource random = RandomSource.create(0L);
        ArrayList<Face> raw = new ArrayList<>();
        for (Cell cell : cells) {
            BakedModel model = renderer.getBlockModel(cell.state());
            long seed = cell.state().getSeed(cell.position());
            random.setSeed(seed);
            // Unculled quads first, then each side's quads; every side is kept because neighbors
            // are not culled.
            addFaces(raw, cell, model.getQuads(cell.state(), null, random, ModelData.EMPTY, null), colors);
            for (Direction direction : Direction.values()) {
                // Re-seeding before each call gives every side the same random sequence as the
                // first call.
                random.setSeed(seed);
                addFaces(raw, cell, model.getQuads(cell.state(), direction, random, ModelData.EMPTY, null), colors);
            }
        }
        // No faces at all yields a null mesh, which callers receive as no preview.
        if (raw.isEmpty()) return null;
        float minX = Float.POSITIVE_INFINITY, maxX = Float.NEGATIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY;
        float minZ = Float.POSITIVE_INFINITY, maxZ = Float.NEGATIVE_INFINITY;
        // Bounds come from vertex positions, so they follow model geometry rather than whole
        // cells.
        for (Face face : raw) for (Vertex vertex : face.vertices()) {
            minX = Math.min(minX, vertex.x()); maxX = Math.max(maxX, vertex.x());
            minY = Math.min(minY, vertex.y()); maxY = Math.max(maxY, vertex.y());
            minZ = Math.min(minZ, vertex.z()); maxZ = Math.max(maxZ, vertex.z());
        }
        return new Mesh(List.copyOf(raw),
                new AABB(minX, minY, minZ, maxX, maxY, maxZ));
    }

    private static void addFaces(List<Face> target, Cell cell, List<BakedQuad> quads,
                                 BlockColors colors) {
        for (BakedQuad quad : quads) {
            int[] data = quad.getVertices();
            // Each quad packs four vertices into one int array; per vertex, the first three ints
            // are read as position and ints four and five as UV, all as float bits.
            int stride = data.length / 4;
            ArrayList<Vertex> vertices = new ArrayList<>(4);
            for (int i = 0; i < 4; i++) {
                int at = i * stride;
                vertices.add(new Vertex(cell.position().getX() + Float.intBitsToFloat(data[at]),
                        cell.position().getY() + Float.intBitsToFloat(data[at + 1]),
                        cell.position().getZ() + Float.intBitsToFloat(data[at + 2]),
                        Float.intBitsToFloat(data[at + 4]), Float.intBitsToFloat(data[at + 5])));
            }
            // Tinted quads ask the block colors without a level or position; untinted quads use
            // white.
            int color = quad.isTinted()
                    ? colors.getColor(cell.state(), null, null, quad.getTintIndex())
                    : 0xffffff;
            target.add(new Face(vertices, displayColor(color), quad.getDirection()));
        }
    }

    /**
     * Forces full alpha and lifts each channel toward 255: 0 becomes 25, 100 becomes 115, and 255
     * stays 255.
     */
    static int displayColor(int color) {
        return 0xff000000
                | lift((color >> 16) & 0xff) << 16
                | lift((color >> 8) & 0xff) << 8
                | lift(color & 0xff);
    }

    private static int lift(int channel) {
        // Integer division adds a tenth of the gap to 255, rounded down.
        return channel + (255 - channel) / 10;
    }

    /**
     * Vertices are in mesh coordinates at full brightness, so the pose must carry any
     * centering and scaling.
     */
    static void render(Mesh mesh, PoseStack.Pose pose, MultiBufferSource buffers) {
        VertexConsumer out = buffers.getBuffer(Sheets.cutoutBlockSheet());
        for (Face face : mesh.faces()) for (Vertex vertex : face.vertices()) {
            // No overlay, and the normal is the quad's direction as unit steps.
            out.addVertex(pose, vertex.x(), vertex.y(), vertex.z()).setColor(face.color())
                    .setUv(vertex.u(), vertex.v()).setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(LightTexture.FULL_BRIGHT).setNormal(pose, face.normal().getStepX(),
                            face.normal().getStepY(), face.normal().getStepZ());
        }
    }
}
