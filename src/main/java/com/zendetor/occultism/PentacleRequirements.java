/*
 * Works out whether a 36-slot supply container holds what is needed to build the ritual pentacle
 * for an Occultism recipe, and lists what is required and what is missing. `select` walks the
 * candidate pentacles from the highest tier of the recipe's family down to the recipe's own tier.
 * `definition` turns each pentacle's shape into a list of requirements by calling matcher objects
 * through `OccultismRecipes.PentacleApi.API`, and caches the result per pentacle id.
 * `Definition.check` then counts the supplies and assigns item units to the block demands through
 * augmenting-path matching in `assign`.
 */
package com.zendetor.occultism;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class PentacleRequirements {
    /**
     * Ordered from lowest to highest tier; `candidates` walks it backwards down to the recipe's
     * own tier.
     */
    private static final List<String> TIERS = List.of(
            "foliot", "djinni", "afrit", "unbound_afrit", "marid", "unbound_marid");
    private static final Set<String> FAMILIES = Set.of("craft", "summon", "possess");
    /**
     * These ids are checked as items in `center` and as block ids when a shape is scanned, so one
     * set serves both registries.
     */
    private static final Set<ResourceLocation> CENTERS = Set.of(
            OccultismRecipes.id("golden_sacrificial_bowl"),
            OccultismRecipes.id("dark_golden_sacrificial_bowl"),
            OccultismRecipes.id("iesnium_sacrificial_bowl"),
            OccultismRecipes.id("celestial_chalice"),
            OccultismRecipes.id("eldritch_chalice"));
    private static final ResourceLocation BOWL = OccultismRecipes.id("sacrificial_bowl");
    /**
     * Keyed by pentacle id and guarded by the synchronized `definition`; an entry is reused only
     * while the shape's identity is the same object, compared by reference.
     */
    private static final Map<ResourceLocation, Definition> CACHE = new LinkedHashMap<>();

    private PentacleRequirements() {
    }

    public static boolean center(ItemStack stack) {
        return CENTERS.contains(BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }

    public static boolean bowl(ItemStack stack) {
        return BOWL.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }

    /**
     * Allows at most one center item and one plain sacrificial bowl across slots 0 to 35, ignoring
     * the slot being written; every other item is accepted. For example, placing a golden bowl
     * into slot 5 fails if slot 12 already holds any center item.
     */
    public static boolean accepts(Container inventory, int slot, ItemStack stack) {
        var center = center(stack);
        var bowl = bowl(stack);
        if (!center && !bowl)
            return true;
        for (int i = 0; i < 36; i++)
            if (i != slot && (center ? center(inventory.getItem(i)) : bowl(inventory.getItem(i))))
                return false;
        return true;
    }

    /**
     * `selected` is null for fire recipes, and `available` is false when no definition could be
     * built or some requirement has no acceptable item.
     */
    public record Check(ResourceLocation selected, List<ItemStack> required, List<ItemStack> missing, boolean available) {
        public boolean ready() {
            return available && missing.isEmpty();
        }
    }

    /**
     * A fire recipe needs nothing. Otherwise the first ready candidate wins, so a higher tier that
     * can be built is chosen over the recipe's own tier. If none is ready, the check for the
     * recipe's own pentacle is returned, or an unavailable empty check when that id has no
     * definition.
     */
    public static Check select(OccultismRecipes.Entry recipe, Container supplies) {
        if (recipe.fire())
            return new Check(null, List.of(), List.of(), true);
        Check base = null;
        for (ResourceLocation id : candidates(recipe.pentacle())) {
            Definition definition = definition(id);
            if (definition == null)
                continue;
            var check = definition.check(id, recipe.materials().size(), supplies);
            if (check.ready())
                return check;
            if (id.equals(recipe.pentacle()))
                base = check;
        }
        return base == null ? new Check(recipe.pentacle(), List.of(), List.of(), false) : base;
    }

    /**
     * The path must be family, underscore, tier, split at the first underscore:
     * "summon_unbound_afrit" gives family "summon" and tier "unbound_afrit". For "craft_marid" the
     * minimum index is 4, so the result is craft_unbound_marid then craft_marid. Any other id
     * comes back alone.
     */
    public static List<ResourceLocation> candidates(ResourceLocation id) {
        if (!id.getNamespace().equals("occultism"))
            return List.of(id);
        int split = id.getPath().indexOf('_');
        if (split < 0)
            return List.of(id);
        var series = id.getPath().substring(0, split);
        int min = TIERS.indexOf(id.getPath().substring(split + 1));
        if (min < 0 || !FAMILIES.contains(series))
            return List.of(id);
        var result = new ArrayList<ResourceLocation>();
        for (int i = TIERS.size() - 1; i >= min; i--)
            result.add(OccultismRecipes.id(series + "_" + TIERS.get(i)));
        return List.copyOf(result);
    }

    /**
     * Synchronized because `CACHE` is a plain `LinkedHashMap`. A shape that no longer exists drops
     * its cache entry. Oversized shapes and reflective failures return null without being cached,
     * so they are retried on every call.
     */
    static synchronized Definition definition(ResourceLocation id) {
        var shape = OccultismRecipes.shape(id);
        if (shape == null) {
            CACHE.remove(id);
            return null;
        }
        var saved = CACHE.get(id);
        if (saved != null && saved.identity == shape.identity())
            return saved;
        try {
            var api = OccultismRecipes.PentacleApi.API;
            var size = shape.size();
            if (size.getX() > 64 || size.getZ() > 64 || size.getY() > 16)
                return null;
            // The matcher array is indexed as [x][y][z], unlike the y, z, x loop order below.
            var nativeMatchers = (Object[][][]) api.matchers.get(shape.identity());
            // Keyed by matcher object, so every position that shares a matcher folds into a single
            // requirement with a count.
            var requirements = new LinkedHashMap<Object, Requirement>();
            for (int y = 0; y < size.getY(); y++)
                for (int z = 0; z < size.getZ(); z++)
                    for (int x = 0; x < size.getX(); x++) {
                        var pos = new BlockPos(x, y, z);
                        var state = shape.view().getBlockState(pos);
                        var matcher = nativeMatchers[x][y][z];
                        // Air and positions whose matcher reports them as not required add
                        // nothing.
                        if (state.isAir() || !(boolean) api.required.invoke(matcher))
                            continue;
                        var blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock());
                        // Center pieces and bowls are left out here because `Definition.check`
                        // counts them separately.
                        if (CENTERS.contains(blockId) || blockId.equals(OccultismRecipes.id("dark_iesnium_sacrificial_bowl"))
                                || blockId.equals(BOWL))
                            continue;
                        var chalk = blockId.getNamespace().equals("occultism")
                                && blockId.getPath().startsWith("chalk_glyph_");
                        var existing = requirements.get(matcher);
                        if (existing != null) {
                            // A chalk glyph is counted once however many positions use it; any
                            // other block adds one per position.
                            if (!chalk)
                                requirements.put(matcher, existing.more());
                            continue;
                        }
                        var acceptable = new LinkedHashSet<Item>();
                        var predicate = api.predicate.invoke(matcher);
                        if (chalk) {
                            // For each occultism item whose path starts with "chalk_", dropping
                            // those six characters gives the colour, so "chalk_white" is tested as
                            // the block "chalk_glyph_white". The item is accepted if the matcher
                            // accepts that glyph's default state.
                            for (ResourceLocation key : BuiltInRegistries.ITEM.keySet()) {
                                if (!key.getNamespace().equals("occultism")
                                        || !key.getPath().startsWith("chalk_"))
                                    continue;
                                Block glyph = BuiltInRegistries.BLOCK.getOptional(
                                        OccultismRecipes.id("chalk_glyph_" + key.getPath().substring(6))).orElse(null);
                                if (glyph != null
                                        && matches(predicate, shape.view(), pos, glyph.defaultBlockState()))
                                    acceptable.add(BuiltInRegistries.ITEM.get(key));
                            }
                        } else {
                            // Every registered block that has an item form is tested once per
                            // distinct matcher through its default state.
                            for (Block block : BuiltInRegistries.BLOCK)
                                if (block.asItem() != Items.AIR
                                        && matches(predicate, shape.view(), pos, block.defaultBlockState()))
                                    acceptable.add(block.asItem());
                        }
                        // Dropping the 12 characters of "chalk_glyph_" gives the chalk item for
                        // the glyph actually placed. If that icon is not acceptable, the first
                        // acceptable item is used instead, and AIR is used if there is none, which
                        // later marks the check unavailable.
                        Item icon = chalk
                                ? BuiltInRegistries.ITEM.get(OccultismRecipes.id("chalk_" + blockId.getPath().substring(12)))
                                : state.getBlock().asItem();
                        if (icon == Items.AIR || !acceptable.contains(icon))
                            icon = acceptable.stream().findFirst().orElse(Items.AIR);
                        requirements.put(matcher, new Requirement(Set.copyOf(acceptable), icon, 1, chalk));
                    }
            var definition = new Definition(shape.identity(), List.copyOf(requirements.values()));
            CACHE.put(id, definition);
            return definition;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    private static boolean matches(Object predicate, BlockGetter getter, BlockPos pos, BlockState state)
            throws ReflectiveOperationException {
        return (boolean) OccultismRecipes.PentacleApi.API.test.invoke(predicate, getter, pos, state);
    }

    /**
     * `count` is the number of positions sharing a matcher; `reusable` marks chalk, where one item
     * covers every position.
     */
    private record Requirement(Set<Item> accepts, Item icon, int count, boolean reusable) {
        Requirement more() {
            return new Requirement(accepts, icon, count + 1, reusable);
        }
    }

    record Definition(Object identity, List<Requirement> parts) {
        /**
         * `bowls` is the recipe's material count. Supplies are totalled per item from slots 0 to
         * 35, and a null container counts as empty.
         */
        Check check(ResourceLocation id, int bowls, Container supplies) {
            var items = new LinkedHashMap<Item, Integer>();
            if (supplies != null)
                for (int i = 0; i < 36; i++) {
                    var stack = supplies.getItem(i);
                    if (!stack.isEmpty())
                        items.merge(stack.getItem(), stack.getCount(), Integer::sum);
                }
            var required = new LinkedHashMap<Item, Integer>();
            var missing = new LinkedHashMap<Item, Integer>();
            // The first center item found in slot order is used; without one, a golden sacrificial
            // bowl is listed as both required and missing.
            Item selectedCenter = items.keySet().stream().filter(item -> center(new ItemStack(item))).findFirst()
                    .orElse(BuiltInRegistries.ITEM.get(OccultismRecipes.id("golden_sacrificial_bowl")));
            required.put(selectedCenter, 1);
            if (items.getOrDefault(selectedCenter, 0) < 1)
                missing.put(selectedCenter, 1);
            Item bowl = BuiltInRegistries.ITEM.get(BOWL);
            if (bowls > 0)
                required.put(bowl, bowls);
            // For example, 4 bowls needed and 1 held gives 3 missing; with 0 needed, nothing is
            // added.
            if (items.getOrDefault(bowl, 0) < bowls)
                missing.put(bowl, bowls - items.getOrDefault(bowl, 0));

            var demands = new ArrayList<Requirement>();
            for (var part : parts)
                if (part.reusable) {
                    Item present = items.keySet().stream().filter(part.accepts::contains).findFirst().orElse(null);
                    required.putIfAbsent(present == null ? part.icon : present, 1);
                    if (present == null)
                        missing.putIfAbsent(part.icon, 1);
                } else
                    for (int i = 0; i < part.count; i++)
                        demands.add(part);

            // Each held item accepted by some demand becomes one unit per piece, capped at the
            // number of demands. For example, 64 stone against 3 demands gives 3 stone units.
            var units = new ArrayList<Item>();
            items.forEach((item, count) -> {
                if (demands.stream().anyMatch(d -> d.accepts.contains(item)))
                    for (int j = 0; j < Math.min(count, demands.size()); j++)
                        units.add(item);
            });
            var allocated = new int[units.size()];
            Arrays.fill(allocated, -1);
            var found = new boolean[demands.size()];
            // Each demand gets a fresh visited array, so an earlier match can be moved to another
            // unit to make room for this demand.
            for (int i = 0; i < demands.size(); i++)
                found[i] = assign(i, demands, units, allocated, new boolean[units.size()]);
            for (int i = 0; i < allocated.length; i++)
                if (allocated[i] >= 0)
                    required.merge(units.get(i), 1, Integer::sum);
            // An unmatched demand adds its icon to both the required and the missing counts.
            for (int i = 0; i < found.length; i++)
                if (!found[i]) {
                    var icon = demands.get(i).icon;
                    required.merge(icon, 1, Integer::sum);
                    missing.merge(icon, 1, Integer::sum);
                }
            // Only a missing AIR icon, meaning a requirement with no acceptable item, makes the
            // pentacle unavailable. `stacks` hides AIR from both lists.
            return new Check(id, stacks(required), stacks(missing), !missing.containsKey(Items.AIR));
        }
    }

    private static List<ItemStack> stacks(Map<Item, Integer> amounts) {
        return amounts.entrySet().stream().filter(e -> e.getKey() != Items.AIR)
                .map(e -> new ItemStack(e.getKey(), e.getValue())).toList();
    }

    /**
     * An augmenting-path search: it tries each unit the demand accepts and takes it if the unit is
     * free or its current demand can be moved elsewhere. `visited` stops a unit from being
     * reconsidered within the same search, which keeps the recursion finite.
     */
    private static boolean assign(int requirement, List<Requirement> needs, List<Item> units, int[] allocated, boolean[] visited) {
        for (int i = 0; i < units.size(); i++) {
            if (visited[i] || !needs.get(requirement).accepts.contains(units.get(i)))
                continue;
            visited[i] = true;
            if (allocated[i] < 0 || assign(allocated[i], needs, units, allocated, visited)) {
                allocated[i] = requirement;
                return true;
            }
        }
        return false;
    }
}
