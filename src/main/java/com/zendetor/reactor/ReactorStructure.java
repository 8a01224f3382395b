/*
 * Describes the reactor multiblock and checks it against the world. The layout is read once, on
 * the first call to definition, from the bundled resource /ae2mm/structures/ae_reactors.json
 * through a lazy holder. It must contain exactly two controllers, exactly two pattern blocks and
 * at least one casing. Callers supply a View that reports whether a position is loaded and which
 * block it holds. find locates a ReactorFormation anchored on a known controller, matches verifies
 * every non-empty cell through that formation, and state rebuilds the expected block state of a
 * cell for a given rotation.
 */
package com.zendetor.reactor;

import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.SlabType;

public final class ReactorStructure {
    public static final ResourceLocation CASING =
            id("ae2mm:ae_reactors_shell");
    public static final ResourceLocation PATTERN =
            id("ae2mm:ae_reactors_pattern");
    public static final ResourceLocation CONTROLLER =
            id("ae2mm:ae_reactors_controller");

    /**
     * Non-empty cells in load order: y layer, then z row, then x column.
     */
    private final List<Cell> cells;
    private final List<BlockPos> controllers;
    private final List<BlockPos> casings;
    private final List<BlockPos> patterns;
    /**
     * Extra block state properties for each cell offset, kept as raw name and value strings.
     */
    private final Map<BlockPos, Map<String, String>> states;
    private final BlockPos size;
    private final Set<ResourceLocation> blockTypes;

    /**
     * The offset lists keep the order of cells; any layout without two controllers, two pattern
     * blocks and at least one casing is rejected.
     */
    private ReactorStructure(List<Cell> cells, Map<BlockPos, Map<String, String>> states, BlockPos size) {
        this.cells = List.copyOf(cells);
        this.blockTypes = cells.stream().map(Cell::block)
                .collect(Collectors.toUnmodifiableSet());
        this.states = Map.copyOf(states);
        this.size = size;
        this.controllers = cells.stream().filter(cell -> cell.block().equals(CONTROLLER))
                .map(Cell::offset).toList();
        this.casings = cells.stream().filter(cell -> cell.block().equals(CASING))
                .map(Cell::offset).toList();
        this.patterns = cells.stream().filter(cell -> cell.block().equals(PATTERN))
                .map(Cell::offset).toList();
        if (controllers.size() != 2 || casings.isEmpty() || patterns.size() != 2)
            throw new IllegalStateException("Invalid AE reactor structure definition");
    }

    /**
     * The holder class is initialised on the first call to definition, so the JSON is parsed once;
     * a load failure surfaces on that call as an ExceptionInInitializerError.
     */
    private static final class Holder {
        static final ReactorStructure INSTANCE = load();
    }

    public static ReactorStructure definition() {
        return Holder.INSTANCE;
    }

    public List<Cell> cells() {
        return cells;
    }

    /** Set of block ids used by the structure. */
    public Set<ResourceLocation> blockTypes() {
        return blockTypes;
    }

    public BlockPos size() {
        return size;
    }

    public List<BlockPos> controllerOffsets() {
        return controllers;
    }

    public List<BlockPos> casingOffsets() {
        return casings;
    }

    public List<BlockPos> patternOffsets() {
        return patterns;
    }

    /** Item count of a block state: two for a double slab, otherwise one. */
    public static int itemCount(BlockState state) {
        if (state.hasProperty(SlabBlock.TYPE) &&
                state.getValue(SlabBlock.TYPE) == SlabType.DOUBLE)
            return 2;
        return 1;
    }

    /**
     * Every non-empty cell must sit at a loaded position holding exactly the expected block id; an
     * unloaded position fails the match just as a wrong block does. Empty cells are not checked,
     * so anything may occupy them.
     */
    public boolean matches(View view, ReactorFormation formation) {
        for (Cell cell : cells) {
            BlockPos pos = formation.position(cell.offset());
            if (!view.loaded(pos))
                return false;
            ResourceLocation actual = view.block(pos);
            if (!cell.block().equals(actual))
                return false;
        }
        return true;
    }

    /**
     * Keeps the previous formation while it still contains the controller and
     * matches; otherwise tries every rotation with each controller as anchor.
     */
    public ReactorFormation find(View view, BlockPos controller, ReactorFormation previous) {
        // The previous formation is kept only if one of its controller positions is this
        // controller and the whole structure still matches.
        if (previous != null &&
                controllers.stream().anyMatch(offset -> previous.position(offset).equals(controller)) &&
                matches(view, previous))
            return previous;
        // Tries all four rotations, with each controller offset in turn placed on the given
        // controller, and derives the origin by subtracting the rotated offset. Both controller
        // positions are checked first, as a cheap filter before the full cell match. The first
        // formation that passes is returned, starting with rotation 0 and the first controller.
        for (int rotation = 0; rotation < 4; rotation++) {
            for (BlockPos offset : controllers) {
                var formation = new ReactorFormation(
                        controller.subtract(ReactorFormation.rotate(offset, rotation)), rotation);
                boolean anchors = controllers.stream().allMatch(anchor -> {
                    BlockPos pos = formation.position(anchor);
                    return view.loaded(pos) && CONTROLLER.equals(view.block(pos));
                });
                if (anchors && matches(view, formation))
                    return formation;
            }
        }
        return null;
    }

    /**
     * Starts from the block's default state and applies each stored property whose name the block
     * defines and whose value parses, ignoring the rest, then rotates. rotations is reduced with
     * floorMod, so -1 becomes 3 and gives a counter-clockwise 90 rotation.
     */
    public BlockState state(Cell cell, int rotations) {
        var state = BuiltInRegistries.BLOCK.get(cell.block()).defaultBlockState();
        for (var property : states.getOrDefault(cell.offset(), Map.of()).entrySet()) {
            var definition = state.getBlock().getStateDefinition().getProperty(property.getKey());
            if (definition != null)
                state = property(state, definition, property.getValue());
        }
        return state.rotate(switch (Math.floorMod(rotations, 4)) {
            case 1 -> Rotation.CLOCKWISE_90;
            case 2 -> Rotation.CLOCKWISE_180;
            case 3 -> Rotation.COUNTERCLOCKWISE_90;
            default -> Rotation.NONE;
        });
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static BlockState property(BlockState state, Property property, String value) {
        return (BlockState) property.getValue(value)
                .map(candidate -> (BlockState) state.setValue(property, (Comparable) candidate))
                .orElse(state);
    }

    /**
     * Expected JSON: size is [x, y, z], all positive; layers holds one array per y, each with z
     * strings of exactly x characters; palette maps each non-dot character to a block id; states
     * is keyed "x,y,z" with property name and value strings. A dot leaves the cell empty. Any
     * failure, including a character missing from the palette, is rethrown as a single
     * IllegalStateException.
     */
    private static ReactorStructure load() {
        String path = "/ae2mm/structures/ae_reactors.json";
        try (var input = ReactorStructure.class.getResourceAsStream(path)) {
            if (input == null)
                throw new IllegalStateException("Missing factory structure: " + path);
            var root = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            var size = root.getAsJsonArray("size");
            int sx = size.get(0).getAsInt();
            int sy = size.get(1).getAsInt();
            int sz = size.get(2).getAsInt();
            var layers = root.getAsJsonArray("layers");
            if (sx <= 0 || sy <= 0 || sz <= 0 || layers.size() != sy)
                throw new IllegalStateException("Invalid reactor dimensions");

            var palette = root.getAsJsonObject("palette");
            var states = new HashMap<BlockPos, Map<String, String>>();
            root.getAsJsonObject("states").entrySet().forEach(entry -> {
                // Keys are split on commas into x, y and z; a malformed key throws and is wrapped
                // below.
                var parts = entry.getKey().split(",");
                var values = new HashMap<String, String>();
                entry.getValue().getAsJsonObject().entrySet()
                        .forEach(value -> values.put(value.getKey(), value.getValue().getAsString()));
                states.put(new BlockPos(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
                        Integer.parseInt(parts[2])), Map.copyOf(values));
            });
            var cells = new ArrayList<Cell>();
            for (int y = 0; y < sy; y++) {
                var rows = layers.get(y).getAsJsonArray();
                if (rows.size() != sz)
                    throw new IllegalStateException("Invalid factory row count");
                for (int z = 0; z < sz; z++) {
                    String row = rows.get(z).getAsString();
                    if (row.length() != sx)
                        throw new IllegalStateException("Invalid factory row width");
                    for (int x = 0; x < sx; x++) {
                        String symbol = row.substring(x, x + 1);
                        if (!symbol.equals("."))
                            cells.add(new Cell(new BlockPos(x, y, z),
                                    id(palette.get(symbol).getAsString())));
                    }
                }
            }
            return new ReactorStructure(cells, states, new BlockPos(sx, sy, sz));
        } catch (Exception exception) {
            throw new IllegalStateException("Cannot load AE factory structure", exception);
        }
    }

    private static ResourceLocation id(String value) {
        return ResourceLocation.parse(value);
    }

    /**
     * World access used by matches and find; in both, block is consulted only after loaded returns
     * true.
     */
    public interface View {
        boolean loaded(BlockPos pos);

        ResourceLocation block(BlockPos pos);
    }

    /**
     * offset is the cell's x, y, z position in the layout grid, and block is the id expected
     * there.
     */
    public record Cell(BlockPos offset, ResourceLocation block) {
    }
}
