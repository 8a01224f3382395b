/*
 * Turns rolled sieve drops into compacted items through crafting recipes and carries leftovers
 * between calls. pack adds each drop's rolled count to what is held for that input. With no rule,
 * the whole total goes to pending; with a rule, whole multiples become outputs in pending and the
 * remainder stays held. Rules and grid lookups are cached per RecipeManager and rebuilt when the
 * manager's recipe collection is a different object; invalidate drops every cache.
 */
package com.zendetor.sieve;

import appeng.api.stacks.AEItemKey;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

/** Packs sieve drops such as nuggets, chunks and pebbles into their compact forms by crafting recipes. */
public final class SieveCompaction {

    private SieveCompaction() {}

    /**
     * Grid-lookup cache key: the same input at a different grid width is a separate lookup.
     */
    private record Key(AEItemKey input, int width) {}

    /**
     * count inputs pack into one output.
     */
    private record Rule(int count, AEItemKey output) {}

    private static final int RULE_LIMIT = 2048;

    private static final class PackingRules extends LinkedHashMap<AEItemKey, Optional<Rule>> {

        private PackingRules() {
            // The third argument turns on access order, so removeEldestEntry below evicts the
            // least recently used input once more than RULE_LIMIT are stored.
            super(16, 0.75F, true);
        }

        @Override
        protected boolean removeEldestEntry(Map.Entry<AEItemKey, Optional<Rule>> eldest) {
            return size() > RULE_LIMIT;
        }
    }

    /**
     * Weak keys let a discarded RecipeManager be collected together with its cache.
     */
    private static final Map<RecipeManager, Cache> CACHE = new WeakHashMap<>();

    /**
     * recipes is kept only so cacheFor can compare the manager's current collection by identity;
     * outputs has no size limit.
     */
    private record Cache(Object recipes, Map<Key, Optional<AEItemKey>> outputs, PackingRules packingRules) {

        private synchronized Rule rule(Level level, RecipeManager manager, AEItemKey input) {
            // A null from get means the input was never looked up; a stored empty Optional means
            // it was looked up and has no rule, so it is not searched again.
            Optional<Rule> rule = packingRules.get(input);
            if (rule == null) {
                rule = findRule(level, manager, input);
                packingRules.put(input, rule);
            }
            return rule.orElse(null);
        }

        private synchronized Optional<AEItemKey> output(Level level, RecipeManager manager, AEItemKey input, int size) {
            // Empty results are stored too, so failed lookups are not repeated.
            return outputs.computeIfAbsent(new Key(input, size), key -> findOutput(level, manager, input, size));
        }
    }

    public static synchronized void invalidate() {
        CACHE.clear();
    }

    public static void pack(Level level, Map<AEItemKey, Long> drops,
                            Map<AEItemKey, Long> held, Map<AEItemKey, Long> pending) {
        // Example with the gold nugget rule: rolled 7 with 5 held gives a total of 12; 12 / 9 adds
        // 1 ingot to pending and 12 % 9 leaves 3 held. With no level, the cache is null and every
        // total passes to pending unchanged.
        if (drops.isEmpty()) return;
        RecipeManager manager = level == null ? null : level.getRecipeManager();
        Cache cache = manager == null ? null : cacheFor(manager);
        drops.forEach((input, rolled) -> {
            Rule rule = cache == null ? null : cache.rule(level, manager, input);
            long total = rolled + held.getOrDefault(input, 0L);
            // Removed first so an exact multiple leaves no held entry behind.
            held.remove(input);
            if (rule == null) {
                pending.merge(input, total, Long::sum);
            } else {
                long produced = total / rule.count();
                if (produced > 0) pending.merge(rule.output(), produced, Long::sum);
                long remainder = total % rule.count();
                if (remainder > 0) held.put(input, remainder);
            }
        });
    }

    private static Optional<Rule> findRule(Level level, RecipeManager manager, AEItemKey input) {
        ItemStack stack = input.toStack();
        // Only a plain gold nugget, with default components, gets the fixed 9-to-1 rule, without a
        // recipe search.
        if (stack.is(Items.GOLD_NUGGET) && ItemStack.isSameItemSameComponents(stack, new ItemStack(Items.GOLD_NUGGET))) {
            return Optional.of(new Rule(9, AEItemKey.of(Items.GOLD_INGOT)));
        }

        ResourceLocation key = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // Items from the sieve mod named as ore chunks or pebbles pack 4-to-1, but only if a full
        // 2x2 recipe of that item exists.
        if (SieveRecipes.MOD.equals(key.getNamespace()) && (key.getPath().endsWith("_ore_chunk")
                || key.getPath().endsWith("_pebble") || key.getPath().equals("pebble"))) {
            return findOutput(level, manager, input, 2).map(output -> new Rule(4, output));
        }
        return Optional.empty();
    }

    public static Optional<AEItemKey> result(Level level, AEItemKey input, int width) {
        // Unlike pack, level must not be null here.
        RecipeManager manager = level.getRecipeManager();
        return cacheFor(manager).output(level, manager, input, width);
    }

    private static synchronized Cache cacheFor(RecipeManager manager) {
        Collection<RecipeHolder<?>> recipes = manager.getRecipes();
        Cache cache = CACHE.get(manager);
        // A recipe reload that replaces the collection fails this identity check, so both maps
        // start over empty.
        if (cache == null || cache.recipes() != recipes) {
            cache = new Cache(recipes, new HashMap<>(), new PackingRules());
            CACHE.put(manager, cache);
        }
        return cache;
    }

    private static Optional<AEItemKey> findOutput(Level level, RecipeManager manager, AEItemKey input, int width) {
        // Fills a width x width grid with one input each, so width 2 gives 4 copies.
        CraftingInput grid = CraftingInput.of(width, width, Collections.nCopies(width * width, input.toStack()));
        return manager.getRecipeFor(RecipeType.CRAFTING, grid, level).flatMap(holder -> {
            CraftingRecipe recipe = holder.value();
            // Rejects special recipes, recipes whose count of non-empty ingredients differs from
            // the grid size (4 for width 2), and recipes that leave items behind in the grid.
            if (recipe.isSpecial()
                    || recipe.getIngredients().stream().filter(ingredient -> !ingredient.isEmpty()).count()
                            != width * width
                    || recipe.getRemainingItems(grid).stream().anyMatch(remaining -> !remaining.isEmpty())) {
                return Optional.empty();
            }
            ItemStack output = recipe.assemble(grid, level.registryAccess());
            // The output must be exactly one item and differ from the input, which keeps the
            // packing ratio exact and stops an item from packing into itself.
            if (output.isEmpty() || output.getCount() != 1
                    || ItemStack.isSameItemSameComponents(output, input.toStack())) {
                return Optional.empty();
            }
            return Optional.of(AEItemKey.of(output));
        });
    }
}
