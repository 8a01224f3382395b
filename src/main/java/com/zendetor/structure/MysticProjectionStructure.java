/*
 * Loads one structure template from a JSON resource on first use and checks blocks in the world
 * against it. The loader reads a positive size, optional marker positions, and a palette of block
 * states with their flat position indices. It decodes each index into an unrotated cell offset and
 * rejects out-of-range, duplicate or marker-occupied indices. Cells rotate their offset only when
 * a world position or placement state is asked for, and matches tests every rotated cell against
 * the level.
 */
package com.zendetor.structure;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.SlabType;

/**
 * Structure template loaded and validated from a JSON resource. Offsets are unrotated; rotation is
 * applied only when positions or states are requested.
 */
public record MysticProjectionStructure(BlockPos size, MysticProjectionStructure.Markers markers,
        List<MysticProjectionStructure.Cell> cells) {
    private static final String RESOURCE = "/ae2mm/structures/ae_mystic_projection_factory.json";

    public MysticProjectionStructure {
        // Copies into an unmodifiable list, so later changes to the caller's list do not reach the
        // record.
        cells = List.copyOf(cells);
    }

    /**
     * The resource loads when definition is first called, because a nested class initialises
     * lazily and once. A load failure surfaces there as an initialiser error, and later calls fail
     * with NoClassDefFoundError.
     */
    private static final class Holder {
        private static final MysticProjectionStructure INSTANCE = load(RESOURCE, true);
    }

    public static MysticProjectionStructure definition() {
        return Holder.INSTANCE;
    }

    public record Markers(BlockPos magma, BlockPos whiteWool) {}

    /** Offset and state are unrotated; placementState rotates the state for placement. */
    public record Cell(BlockPos offset, BlockState state) {
        public BlockPos position(BlockPos origin, Rotation rotation) {
            return origin.offset(offset.rotate(rotation));
        }

        public BlockState placementState(Rotation rotation) {
            return state.rotate(rotation);
        }

        /**
         * Compares blocks only and ignores state properties, so a rotated placement still matches;
         * an empty cauldron cell also accepts a water cauldron.
         */
        public boolean matches(BlockState actual) {
            return actual.is(state.getBlock()) ||
                    state.is(Blocks.CAULDRON) && actual.is(Blocks.WATER_CAULDRON);
        }

        /** Double slabs count as two items even though they are one palette entry. */
        public int materialCount() {
            return state.hasProperty(SlabBlock.TYPE) &&
                    state.getValue(SlabBlock.TYPE) == SlabType.DOUBLE ? 2 : 1;
        }
    }

    /**
     * Fails on the first cell in an unloaded chunk as well as on a wrong block, so a partly loaded
     * structure never counts as matching.
     */
    public boolean matches(LevelReader level, BlockPos origin, Rotation rotation) {
        for (Cell cell : cells) {
            BlockPos pos = cell.position(origin, rotation);
            if (!level.hasChunkAt(pos) || !cell.matches(level.getBlockState(pos))) return false;
        }
        return true;
    }

    static MysticProjectionStructure load(String resource, boolean hasMarkers) {
        try (var input = MysticProjectionStructure.class.getResourceAsStream(resource)) {
            if (input == null) throw new IllegalStateException("Missing structure resource: " + resource);
            JsonObject json = JsonParser.parseReader(new InputStreamReader(input,
                    StandardCharsets.UTF_8)).getAsJsonObject();
            BlockPos size = readPos(json.getAsJsonArray("size"));
            int xSize = size.getX(), zSize = size.getZ();
            if (xSize <= 0 || size.getY() <= 0 || zSize <= 0) throw new IllegalArgumentException("Invalid size");
            // multiplyExact throws on int overflow, and the catch below turns that into a load
            // failure rather than letting a wrapped volume size the bit set.
            int xzArea = Math.multiplyExact(xSize, zSize);
            int volume = Math.multiplyExact(xzArea, size.getY());
            BitSet occupied = new BitSet(volume);

            Markers markers = null;
            // Marker positions are reserved in the occupancy bits but are not cells, so no palette
            // index may reuse them; without markers the field stays null.
            if (hasMarkers) {
                JsonObject rawMarkers = json.getAsJsonObject("markers");
                markers = new Markers(
                        readPos(rawMarkers.getAsJsonArray("magma")),
                        readPos(rawMarkers.getAsJsonArray("white_wool")));
                reserve(occupied, markers.magma(), size, xzArea);
                reserve(occupied, markers.whiteWool(), size, xzArea);
            }

            ArrayList<Cell> cells = new ArrayList<>();
            for (JsonElement rawEntry : json.getAsJsonArray("palette")) {
                JsonObject entry = rawEntry.getAsJsonObject();
                ResourceLocation blockId = ResourceLocation.parse(entry.get("block").getAsString());
                Block block = BuiltInRegistries.BLOCK.getOptional(blockId)
                        .orElseThrow(() -> new IllegalArgumentException("Unknown structure block: " + blockId));
                BlockState state = block.defaultBlockState();
                // Each listed property must exist on the block and accept the given value, or
                // loading fails.
                for (var property : entry.getAsJsonObject("properties").entrySet()) {
                    Property<?> key = block.getStateDefinition().getProperty(property.getKey());
                    if (key == null) throw new IllegalArgumentException(blockId +
                            " lacks property " + property.getKey());
                    state = withProperty(state, key, property.getValue().getAsString());
                }
                if (state.isAir()) throw new IllegalArgumentException("Air is not a required structure block");

                for (JsonElement rawIndex : entry.getAsJsonArray("positions")) {
                    int index = rawIndex.getAsInt();
                    // Each index may appear once across the whole palette and must lie inside the
                    // volume.
                    if (index < 0 || index >= volume || occupied.get(index))
                        throw new IllegalArgumentException("Invalid or duplicate structure index: " + index);
                    occupied.set(index);
                    // Indices run x fastest, then z, then y. For a size of 4 by 3 by 5 (x, y, z),
                    // xzArea is 20, and index 27 decodes to x 3, y 1, z 6 % 5 = 1. That matches
                    // reserve's 3 + 1 * 4 + 1 * 20.
                    cells.add(new Cell(new BlockPos(index % xSize, index / xzArea,
                            (index / xSize) % zSize), state));
                }
            }
            if (cells.isEmpty()) throw new IllegalArgumentException("Empty structure");
            return new MysticProjectionStructure(size, markers, cells);
        } catch (Exception error) {
            throw new IllegalStateException("Cannot load structure: " + resource, error);
        }
    }

    private static BlockPos readPos(JsonArray coordinates) {
        if (coordinates.size() != 3) throw new IllegalArgumentException("Expected three coordinates");
        return new BlockPos(coordinates.get(0).getAsInt(), coordinates.get(1).getAsInt(), coordinates.get(2).getAsInt());
    }

    private static void reserve(BitSet occupied, BlockPos pos, BlockPos size, int xzArea) {
        if (pos.getX() < 0 || pos.getX() >= size.getX() || pos.getY() < 0 || pos.getY() >= size.getY() ||
                pos.getZ() < 0 || pos.getZ() >= size.getZ())
            throw new IllegalArgumentException("Marker outside structure");
        int index = pos.getX() + pos.getZ() * size.getX() + pos.getY() * xzArea;
        if (occupied.get(index)) throw new IllegalArgumentException("Duplicate structure marker");
        occupied.set(index);
    }

    /**
     * The type parameter ties the parsed value to the property's own type so setValue accepts it;
     * an unknown value string fails with the property name, value and state.
     */
    private static <T extends Comparable<T>> BlockState withProperty(BlockState state, Property<T> property, String value) {
        return state.setValue(property, property.getValue(value).orElseThrow(() -> new IllegalArgumentException(
                "Invalid " + property.getName() + "=" + value + " for " + state)));
    }
}
