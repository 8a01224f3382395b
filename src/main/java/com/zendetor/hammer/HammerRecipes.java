/*
 * Collects the hammer recipes of the exdeorum mod into a per-RecipeManager catalog, and maps a
 * held item to a Tool giving its parallel count and which recipe kind it may run. get builds the
 * catalog once per manager through read, which pulls fields out of the mod's recipe class by
 * reflection. The cache is weakly keyed, so a replaced manager gets a fresh catalog, and
 * invalidate drops every entry. Catalog.find checks recipes indexed by input item first and then
 * those with custom ingredients, returning the first entry the tool accepts.
 */
package com.zendetor.hammer;

import appeng.api.stacks.AEItemKey;

import com.zendetor.ZendeTor;
import com.zendetor.sieve.SieveCompaction;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;
import net.neoforged.fml.ModList;

public final class HammerRecipes {
    private static final List<String> TIERS = List.of("wooden", "stone", "iron", "golden", "diamond", "netherite");
    /**
     * Index-aligned with TIERS, so wooden gets 64 and netherite gets 576, the same as the mace.
     */
    private static final int[] PARALLEL = {64, 128, 192, 256, 320, 576};
    private static final String MOD = "exdeorum";
    private static final Map<RecipeManager, Catalog> CACHE = new WeakHashMap<>();
    private static final Catalog EMPTY = new Catalog(Map.of(), List.of(), List.of(), List.of());

    public record Tool(int parallel, boolean normal, boolean compressed) {
        boolean accepts(boolean compressedInput) { return compressedInput ? compressed : normal; }
    }

    private static final Tool MACE = new Tool(576, true, true);
    private static final Map<String, Tool> TOOLS;
    static {
        var tools = new HashMap<String, Tool>();
        // Each tier yields two tools with the same parallel count. A plain hammer runs only normal
        // recipes and its compressed twin runs only compressed ones. For example, "iron_hammer"
        // maps to 192 normal and "compressed_iron_hammer" maps to 192 compressed.
        for (int i = 0; i < TIERS.size(); i++) {
            tools.put(TIERS.get(i) + "_hammer", new Tool(PARALLEL[i], true, false));
            tools.put("compressed_" + TIERS.get(i) + "_hammer", new Tool(PARALLEL[i], false, true));
        }
        TOOLS = Map.copyOf(tools);
    }

    public static Tool tool(ItemStack stack) {
        if (stack.isEmpty()) return null;
        if (stack.is(Items.MACE)) return MACE;
        var id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // Apart from the mace, only items in the exdeorum namespace whose path is a known hammer
        // name return a tool. Anything else gives null.
        return MOD.equals(id.getNamespace()) ? TOOLS.get(id.getPath()) : null;
    }

    /**
     * output always has a count of 1, and amount supplies how many are produced per copy.
     */
    public record Entry(ResourceLocation id, Ingredient input, ItemStack output, NumberProvider amount, boolean compressed) {}

    /**
     * indexed maps each item an ingredient lists to its entries. custom repeats entries with
     * custom ingredients, so an input their item list does not name can still match in the second
     * pass. choices holds the distinct acceptable input stacks sorted by item id.
     */
    public record Catalog(Map<Item, List<Entry>> indexed, List<Entry> custom, List<ItemStack> choices, List<Entry> entries) {
        /**
         * A null tool accepts both recipe kinds, which is how accepts asks whether any recipe at
         * all takes the input.
         */
        public Entry find(ItemStack input, Tool tool) {
            if (input.isEmpty()) return null;
            for (var entry : indexed.getOrDefault(input.getItem(), List.of()))
                if ((tool == null || tool.accepts(entry.compressed())) && entry.input().test(input)) return entry;
            for (var entry : custom)
                if ((tool == null || tool.accepts(entry.compressed())) && entry.input().test(input)) return entry;
            return null;
        }

        public boolean accepts(ItemStack input) { return find(input, null) != null; }
    }

    public static synchronized void invalidate() { CACHE.clear(); }

    public static synchronized Catalog get(Level level) {
        if (level == null || ModList.get() == null || !ModList.get().isLoaded(MOD)) return EMPTY;
        var manager = level.getRecipeManager();
        // Empty results are cached as well, including a reflection failure. They stay cached until
        // invalidate runs or the level hands out a different manager.
        return CACHE.computeIfAbsent(manager, key -> read(level, key));
    }

    private static Catalog read(Level level, RecipeManager manager) {
        var selected = manager.getRecipes().stream().filter(holder -> {
            var type = BuiltInRegistries.RECIPE_TYPE.getKey(holder.value().getType());
            return type != null && MOD.equals(type.getNamespace())
                    && (type.getPath().equals("hammer") || type.getPath().equals("compressed_hammer"));
        }).toList();
        if (selected.isEmpty()) return EMPTY;
        try {
            // Ex Deorum recipe fields are read reflectively so the mod stays an optional dependency
            var type = Class.forName("thedarkcolour.exdeorum.recipe.ProbabilityRecipe");
            var ingredientField = type.getField("ingredient");
            var resultField = type.getField("result");
            var amountField = type.getField("resultAmount");
            var entries = new ArrayList<Entry>();
            var indexed = new HashMap<Item, List<Entry>>();
            var custom = new ArrayList<Entry>();
            var choices = new LinkedHashMap<AEItemKey, ItemStack>();
            for (var recipeHolder : selected) {
                var recipe = recipeHolder.value();
                if (!type.isInstance(recipe)) continue;
                var input = (Ingredient) ingredientField.get(recipe);
                var output = (ItemStack) resultField.get(recipe);
                // Recipes with no output or an ingredient that lists no items are dropped before
                // anything is indexed.
                if (output.isEmpty() || input.getItems().length == 0) continue;
                var typeId = BuiltInRegistries.RECIPE_TYPE.getKey(recipe.getType());
                var compressed = typeId.getPath().equals("compressed_hammer");
                var amount = (NumberProvider) amountField.get(recipe);
                // A compressed recipe that yields exactly 9 is rewritten to yield one compressed
                // item when compressedOutput finds one. If it finds none, the recipe keeps its 9
                // uncompressed outputs.
                if (compressed && amount instanceof ConstantValue constant && constant.getFloat(null) == 9F) {
                    var packed = compressedOutput(level, output);
                    if (!packed.isEmpty()) {
                        output = packed;
                        amount = ConstantValue.exactly(1F);
                    }
                }
                var entry = new Entry(recipeHolder.id(), input, output.copyWithCount(1), amount, compressed);
                entries.add(entry);
                if (input.isCustom()) custom.add(entry);
                // An ingredient can list the same item several times with different components.
                // seen keeps the entry from being added twice to that item's list.
                var seen = new HashSet<Item>();
                for (var item : input.getItems()) {
                    if (item.isEmpty()) continue;
                    if (seen.add(item.getItem()))
                        indexed.computeIfAbsent(item.getItem(), k -> new ArrayList<>()).add(entry);
                    // Only listed stacks the ingredient itself accepts become choices. They are
                    // deduplicated by item and components, and the first one wins.
                    if (input.test(item)) choices.putIfAbsent(AEItemKey.of(item), item.copyWithCount(1));
                }
            }
            // Freezes each list so the cached catalog cannot be changed by callers.
            indexed.replaceAll((item, list) -> List.copyOf(list));
            var list = choices.values().stream().sorted(Comparator.comparing(s -> BuiltInRegistries.ITEM.getKey(s.getItem()))).toList();
            return new Catalog(Map.copyOf(indexed), List.copyOf(custom), list, List.copyOf(entries));
        } catch (ReflectiveOperationException | LinkageError e) {
            // Any missing class or field in the mod is logged here, and hammering then sees no
            // recipes.
            ZendeTor.LOGGER.error("Could not read Ex Deorum hammer recipes", e);
            return EMPTY;
        }
    }

    private static ItemStack compressedOutput(Level level, ItemStack uncompressed) {
        var id = BuiltInRegistries.ITEM.getKey(uncompressed.getItem());
        // Only the path of the uncompressed item is used. For minecraft:gravel this gives the tag
        // exdeorum:compressed/gravel and the id exdeorum:compressed_gravel.
        var tag = TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath(MOD, "compressed/" + id.getPath()));
        var expected = ResourceLocation.fromNamespaceAndPath(MOD, "compressed_" + id.getPath());
        // A compaction result is accepted only if it carries that tag or has exactly that id.
        // Otherwise EMPTY tells read to keep the original output.
        return SieveCompaction.result(level, AEItemKey.of(uncompressed.copyWithCount(1)), 3)
                .filter(result -> result.toStack().is(tag) || expected.equals(BuiltInRegistries.ITEM.getKey(result.getItem())))
                .map(AEItemKey::toStack)
                .orElse(ItemStack.EMPTY);
    }

    private HammerRecipes() {}
}
