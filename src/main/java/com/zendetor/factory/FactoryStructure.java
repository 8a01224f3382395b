/*
 * Loads a fixed multiblock template from a bundled JSON resource once, checks its size, positions
 * and part counts, and then answers questions about it against world data supplied through View.
 * Each Cell pairs an offset inside the 29×49×31 box with a shared PaletteState, which builds the
 * block state for each quarter turn on first use. matches and find test the template at a
 * FactoryFormation's origin and rotation. Upgrade cells sit outside the main cell list, and
 * installedUpgrades tests them separately into a bit mask. definition() is the only public way to
 * get an instance, and it triggers the load on first use.
 */
package com.zendetor.factory;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** Immutable AE factory template loaded from a bundled JSON resource. */
public final class FactoryStructure {
    /**
     * Template bounds: load rejects a resource whose size array differs, and offset rejects any
     * coordinate outside 0..SIZE-1 on each axis.
     */
    public static final int SIZE_X = 29;
    public static final int SIZE_Y = 49;
    public static final int SIZE_Z = 31;
    public static final ResourceLocation CASING = id("ae2mm:ae_factory_casing");
    public static final ResourceLocation PATTERN = id("ae2mm:ae_factory_pattern");
    public static final ResourceLocation CONTROLLER = id("ae2mm:ae_factory_controller");
    public static final ResourceLocation MEKMM_OXIDIZER = id("mekmm:ultimate_oxidizing_factory");
    public static final ResourceLocation CHEMICAL_OXIDIZER = id("mekanism:chemical_oxidizer");
    public static final ResourceLocation MEKMM_CRYSTALLIZER = id("mekmm:ultimate_crystallizing_factory");
    public static final ResourceLocation CHEMICAL_CRYSTALLIZER = id("mekanism:chemical_crystallizer");
    public static final ResourceLocation BOUNDING = id("mekanism:bounding_block");

    /**
     * Optional add-ons, each a fixed group of cells read from the upgrades object under the
     * lower-case constant name; size is the exact cell count that load demands.
     */
    public enum Upgrade {
        NUCLEOSYNTHESIZER("mekanism:antiprotonic_nucleosynthesizer", 1),
        ACTIVATOR("mekanism:solar_neutron_activator", 2),
        CENTRIFUGE("mekanism:isotopic_centrifuge", 2),
        FISSION("mekanismgenerators:fission_reactor_port", 249),
        SPS("mekanism:sps_port", 112);

        public final ResourceLocation machine;
        private final int size;

        Upgrade(String machine, int size) {
            this.machine = id(machine);
            this.size = size;
        }

        /**
         * The mask bit follows declaration order: NUCLEOSYNTHESIZER 1, ACTIVATOR 2, CENTRIFUGE 4,
         * FISSION 8, SPS 16. Reordering the constants therefore changes the masks that
         * installedUpgrades builds.
         */
        public int bit() {
            return 1 << ordinal();
        }

        String key() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** World data consumed by {@link #matches}. */
    public interface View {
        /**
         * matches, upgradeMatches and find call this before reading the block at a position, and
         * treat false as a mismatch.
         */
        boolean loaded(BlockPos position);

        ResourceLocation block(BlockPos position);

        /** Returns the block state when available, or null when only the block id is known. */
        default BlockState state(BlockPos position) {
            return null;
        }
    }

    /**
     * offset is relative to the template origin before rotation; the palette entry is shared by
     * every cell that used the same palette index.
     */
    public record Cell(BlockPos offset, PaletteState palette) {
        public ResourceLocation block() {
            return palette.block;
        }

        /** Whether this cell is a Mekanism bounding block. */
        public boolean generated() {
            return BOUNDING.equals(block());
        }

        /**
         * quarterTurns is reduced modulo 4, so negative or larger values map onto the four cached
         * rotations.
         */
        public BlockState placementState(int quarterTurns) {
            return palette.state(quarterTurns);
        }
    }

    private final List<Cell> cells;
    private final List<Cell> machineCells;
    private final List<BlockPos> controllers;
    private final List<BlockPos> casings;
    /**
     * Slots that may hold a pattern block or stay air; patterns holds the single required pattern
     * offset first, followed by these.
     */
    private final List<BlockPos> optionalPatterns;
    private final List<BlockPos> patterns;
    /**
     * Bounding-block offsets come only from upgrade cells, never from the main cells.
     */
    private final List<BlockPos> bounding;
    private final Set<ResourceLocation> requiredBlocks;
    private final Direction front;
    private final Map<Upgrade, List<Cell>> upgrades;

    private FactoryStructure(
            List<Cell> cells,
            List<BlockPos> optionalPatterns,
            Direction front,
            Map<Upgrade, List<Cell>> upgrades) {
        this.cells = List.copyOf(cells);
        // Cells whose block id is in the mekanism or mekmm namespace; Stream.toList already yields
        // an unmodifiable list, so no further copy is made.
        machineCells = cells.stream()
                .filter(cell -> cell.block().getNamespace().equals("mekanism")
                        || cell.block().getNamespace().equals("mekmm"))
                .toList();
        this.front = front;
        this.optionalPatterns = List.copyOf(optionalPatterns);
        controllers = cells.stream().filter(cell -> cell.block().equals(CONTROLLER)).map(Cell::offset).toList();
        casings = cells.stream().filter(cell -> cell.block().equals(CASING)).map(Cell::offset).toList();
        var allPatterns = new ArrayList<>(cells.stream().filter(cell -> cell.block().equals(PATTERN))
                .map(Cell::offset).toList());
        allPatterns.addAll(optionalPatterns);
        patterns = List.copyOf(allPatterns);
        this.upgrades = Map.copyOf(upgrades);
        bounding = upgrades.values().stream().flatMap(Collection::stream).filter(Cell::generated).map(Cell::offset)
                .toList();
        // Upgrade cells are not counted among the required blocks.
        requiredBlocks = Set.copyOf(cells.stream().map(Cell::block).toList());
        // The fixed counts reject a resource that parses but describes a different layout;
        // patterns minus optional slots must leave exactly one required pattern. A failure here is
        // caught by load and wrapped again.
        if (cells.size() != 6182 || controllers.size() != 2 || casings.size() != 187
                || optionalPatterns.size() != 21 || patterns.size() - optionalPatterns.size() != 1
                || bounding.size() != 2) {
            throw new IllegalStateException("Invalid AE factory structure definition");
        }
    }

    /**
     * Holder idiom: load runs once, on the first definition() call, under the JVM's
     * class-initialization lock. If it throws, initialization fails and later calls fail too
     * instead of retrying.
     */
    private static final class Holder {
        static final FactoryStructure INSTANCE = load();
    }

    public static FactoryStructure definition() {
        return Holder.INSTANCE;
    }

    public List<Cell> cells() {
        return cells;
    }

    public List<Cell> machineCells() {
        return machineCells;
    }

    public Direction front() {
        return front;
    }

    /**
     * True when every block id used by the main cells is registered; upgradeAvailable checks
     * upgrade blocks per group.
     */
    public boolean blocksAvailable() {
        return requiredBlocks.stream().allMatch(BuiltInRegistries.BLOCK::containsKey);
    }

    public List<BlockPos> controllerOffsets() {
        return controllers;
    }

    public List<BlockPos> casingOffsets() {
        return casings;
    }

    public List<BlockPos> optionalPatternOffsets() {
        return optionalPatterns;
    }

    public List<BlockPos> patternOffsets() {
        return patterns;
    }

    public List<BlockPos> boundingOffsets() {
        return bounding;
    }

    public List<Cell> upgradeCells(Upgrade upgrade) {
        // Never null for a loaded instance, because load puts a list for every Upgrade constant.
        return upgrades.get(upgrade);
    }

    public boolean upgradeAvailable(Upgrade upgrade) {
        return upgradeCells(upgrade).stream().allMatch(cell -> BuiltInRegistries.BLOCK.containsKey(cell.block()));
    }

    /**
     * Compares ids strictly per cell, with no tier substitution and no state check; an unloaded
     * position counts as a mismatch.
     */
    public boolean upgradeMatches(Upgrade upgrade, View view, FactoryFormation formation) {
        for (Cell cell : upgradeCells(upgrade)) {
            var position = formation.position(cell.offset());
            if (!view.loaded(position) || !cell.block().equals(view.block(position))) return false;
        }
        return true;
    }

    /**
     * Example: if only the activator and SPS groups match, the mask is 2 | 16 = 18.
     */
    public int installedUpgrades(View view, FactoryFormation formation) {
        int mask = 0;
        for (Upgrade upgrade : Upgrade.values()) {
            if (upgradeMatches(upgrade, view, formation)) mask |= upgrade.bit();
        }
        return mask;
    }

    /**
     * Accepts an exact id match, or any substitute that FactoryMachineTiers allows for the
     * expected id.
     */
    public boolean accepts(Cell cell, ResourceLocation actual) {
        return cell.block().equals(actual) || FactoryMachineTiers.matches(cell.block(), actual);
    }

    public boolean accepts(Cell cell, View view, BlockPos position, int quarterTurns) {
        if (!accepts(cell, view.block(position))) return false;
        // Only stair and slab cells, recognised by id suffix, need their orientation compared; a
        // View that returns no state cannot satisfy them.
        if (!cell.palette.geometry) return true;
        BlockState actual = view.state(position);
        if (actual == null) return false;
        BlockState expected = cell.placementState(quarterTurns);
        // Compares facing, half and shape only, so other stair properties such as waterlogging are
        // ignored.
        if (expected.getBlock() instanceof StairBlock) {
            return actual.getValue(StairBlock.FACING) == expected.getValue(StairBlock.FACING)
                    && actual.getValue(StairBlock.HALF) == expected.getValue(StairBlock.HALF)
                    && actual.getValue(StairBlock.SHAPE) == expected.getValue(StairBlock.SHAPE);
        }
        // Slabs must match on type (top, bottom or double); a geometry cell whose block is neither
        // a stair nor a slab passes.
        return !(expected.getBlock() instanceof SlabBlock)
                || actual.getValue(SlabBlock.TYPE) == expected.getValue(SlabBlock.TYPE);
    }

    public boolean acceptsOptionalPattern(View view, BlockPos position) {
        return PATTERN.equals(view.block(position)) || air(view, position);
    }

    /**
     * Uses the state when the View provides one, and otherwise compares the block id with
     * minecraft:air.
     */
    private static boolean air(View view, BlockPos position) {
        var state = view.state(position);
        return state == null ? id("minecraft:air").equals(view.block(position)) : state.isAir();
    }

    /**
     * Every main cell must be loaded and accepted under the formation's rotation, and every
     * optional slot must be loaded and hold a pattern or air; upgrade cells play no part.
     */
    public boolean matches(View view, FactoryFormation formation) {
        for (Cell cell : cells()) {
            var position = formation.position(cell.offset());
            if (!view.loaded(position)) return false;
            if (!accepts(cell, view, position, formation.quarterTurns())) return false;
        }
        for (var offset : optionalPatterns) {
            var position = formation.position(offset);
            if (!view.loaded(position) || !acceptsOptionalPattern(view, position)) return false;
        }
        return true;
    }

    public FactoryFormation find(View view, BlockPos clickedController, FactoryFormation previous) {
        // Reuses the previous formation when the clicked block is one of its controller positions
        // and the formation still matches, which skips the rotation search.
        if (previous != null && controllers.stream().anyMatch(offset -> previous.position(offset).equals(clickedController))
                && matches(view, previous)) return previous;
        // Tries each rotation with each controller offset as the clicked one, giving 8 candidates
        // for two controllers. The origin is the clicked position minus the rotated offset: offset
        // (3,0,5) at zero turns, clicked at (100,64,200), gives origin (97,64,195).
        for (int turns = 0; turns < 4; turns++) {
            for (BlockPos controllerOffset : controllers) {
                var rotatedControllerOffset = FactoryFormation.rotate(controllerOffset, turns);
                var candidate = new FactoryFormation(
                        clickedController.subtract(rotatedControllerOffset), turns);
                // A quick check that both controller positions hold controllers, done before the
                // full scan over every cell.
                boolean anchors = controllers.stream().allMatch(offset -> {
                    var position = candidate.position(offset);
                    return view.loaded(position) && CONTROLLER.equals(view.block(position));
                });
                if (anchors && matches(view, candidate)) return candidate;
            }
        }
        return null;
    }

    /**
     * Returns only loaded slots that are air; slots already holding a pattern are left out.
     */
    public List<BlockPos> availablePatternSlots(View view, FactoryFormation formation) {
        return optionalPatterns.stream().map(formation::position)
                .filter(view::loaded)
                .filter(position -> air(view, position))
                .toList();
    }

    /**
     * Order matters: the palette is read before cells refer to it by index. One seen set is shared
     * by cells, optional slots and upgrade cells, so no position can repeat across sections. Any
     * failure, including a missing key or a bad index, ends as an IllegalStateException.
     */
    private static FactoryStructure load() {
        String path = "/ae2mm/structures/ae_factory.json";
        try (InputStream input = FactoryStructure.class.getResourceAsStream(path)) {
            if (input == null) throw new IllegalStateException("Missing factory structure: " + path);
            JsonObject root = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            var size = root.getAsJsonArray("size");
            int sx = size.get(0).getAsInt();
            int sy = size.get(1).getAsInt();
            int sz = size.get(2).getAsInt();
            if (sx != SIZE_X || sy != SIZE_Y || sz != SIZE_Z) throw new IllegalStateException("Invalid factory dimensions");
            Direction front = Direction.byName(root.get("front").getAsString());
            // Direction.byName gives null for an unknown name; vertical fronts are also rejected.
            if (front == null || !front.getAxis().isHorizontal()) throw new IllegalStateException("Invalid factory front");

            var palette = new java.util.ArrayList<PaletteState>();
            for (JsonElement element : root.getAsJsonArray("palette")) {
                JsonObject entry = element.getAsJsonObject();
                Map<String, String> properties = new LinkedHashMap<>();
                // Entries without a state object keep the block's default state.
                if (entry.has("state")) {
                    entry.getAsJsonObject("state").entrySet()
                            .forEach(property -> properties.put(property.getKey(),
                                    property.getValue().getAsString()));
                }
                palette.add(new PaletteState(id(entry.get("block").getAsString()), properties));
            }

            var seen = new HashSet<BlockPos>();
            var cells = new java.util.ArrayList<Cell>();
            for (JsonElement element : root.getAsJsonArray("cells")) {
                JsonArray entry = element.getAsJsonArray();
                if (entry.size() != 4) throw new IllegalStateException("Invalid factory cell");
                // Index 3 picks the palette entry; an out-of-range index throws from get and is
                // wrapped by the catch below.
                cells.add(new Cell(offset(entry, seen), palette.get(entry.get(3).getAsInt())));
            }

            var optionalPatterns = new java.util.ArrayList<BlockPos>();
            for (JsonElement element : root.getAsJsonArray("optional_pattern_slots")) {
                JsonArray entry = element.getAsJsonArray();
                if (entry.size() != 3) throw new IllegalStateException("Invalid factory pattern slot");
                optionalPatterns.add(offset(entry, seen));
            }

            var upgrades = new EnumMap<Upgrade, List<Cell>>(Upgrade.class);
            JsonObject upgradeRoot = root.getAsJsonObject("upgrades");
            for (Upgrade upgrade : Upgrade.values()) {
                var upgradeCells = new java.util.ArrayList<Cell>();
                for (JsonElement element : upgradeRoot.getAsJsonArray(upgrade.key())) {
                    JsonArray entry = element.getAsJsonArray();
                    if (entry.size() != 4) throw new IllegalStateException("Invalid factory upgrade cell");
                    upgradeCells.add(new Cell(offset(entry, seen), palette.get(entry.get(3).getAsInt())));
                }
                // Each group needs its exact size and at least one cell of its named machine.
                if (upgradeCells.size() != upgrade.size
                        || upgradeCells.stream().noneMatch(cell -> cell.block().equals(upgrade.machine))) {
                    throw new IllegalStateException("Invalid factory upgrade " + upgrade);
                }
                upgrades.put(upgrade, List.copyOf(upgradeCells));
            }
            return new FactoryStructure(cells, optionalPatterns, front, upgrades);
        } catch (Exception error) {
            throw new IllegalStateException("Cannot load AE factory structure", error);
        }
    }

    private static BlockPos offset(JsonArray entry, Set<BlockPos> seen) {
        int x = entry.get(0).getAsInt();
        int y = entry.get(1).getAsInt();
        int z = entry.get(2).getAsInt();
        var position = new BlockPos(x, y, z);
        // seen.add returns false for a repeat, so a duplicate fails with the same error as an
        // out-of-range coordinate.
        if (x < 0 || x >= SIZE_X || y < 0 || y >= SIZE_Y || z < 0 || z >= SIZE_Z || !seen.add(position)) {
            throw new IllegalStateException("Invalid or duplicate factory position " + position);
        }
        return position;
    }

    /**
     * Holds the block id and property strings from one palette entry. geometry is set from the id
     * suffix alone. The rotated states are built on first use instead of at load, so load itself
     * never looks blocks up in the registry.
     */
    public static final class PaletteState {
        private final ResourceLocation block;
        private final Map<String, String> properties;
        private final boolean geometry;
        private volatile BlockState[] rotated;

        private PaletteState(ResourceLocation block, Map<String, String> properties) {
            this.block = block;
            this.properties = Map.copyOf(properties);
            geometry = block.getPath().endsWith("_stairs") || block.getPath().endsWith("_slab");
        }

        private BlockState state(int quarterTurns) {
            var states = rotated;
            // The first call resolves the block, applies each property and caches one state per
            // quarter turn. The volatile field is written only after the array is filled, so a
            // concurrent reader sees either null, and builds its own copy, or a complete array.
            if (states == null) {
                Block registered = BuiltInRegistries.BLOCK.getOptional(block)
                        .orElseThrow(() -> new IllegalStateException("Missing factory block " + block));
                BlockState state = registered.defaultBlockState();
                for (var entry : properties.entrySet()) {
                    var property = registered.getStateDefinition().getProperty(entry.getKey());
                    if (property == null) {
                        throw new IllegalStateException(block + " has no property " + entry.getKey());
                    }
                    state = withValue(state, property, entry.getValue());
                }
                states = new BlockState[4];
                for (int i = 0; i < states.length; i++) states[i] = state.rotate(FactoryFormation.rotation(i));
                rotated = states;
            }
            // floorMod keeps negative turns in range: -1 gives index 3.
            return states[Math.floorMod(quarterTurns, 4)];
        }
    }

    /**
     * The type parameter ties the parsed value to the property's own type so setValue compiles; an
     * unparsable value throws.
     */
    private static <T extends Comparable<T>> BlockState withValue(
            BlockState state, Property<T> property, String value) {
        return state.setValue(property, property.getValue(value)
                .orElseThrow(() -> new IllegalStateException("Invalid " + property.getName() + "="
                        + value + " for " + state.getBlock())));
    }

    private static ResourceLocation id(String value) {
        return ResourceLocation.parse(value);
    }
}
