/*
 * Builds a Catalog of the sieve mod's recipes, once per recipe manager. It picks recipes whose
 * type id is in the mod's namespace with the path sieve or compressed_sieve, then reads the recipe
 * class's public fields by reflection. get returns EMPTY when there is no level or the mod is not
 * loaded; otherwise the result stays cached until invalidate. Mesh items are recognised by
 * namespace and path, and limitMoss reads one of the mod's server config values, also by
 * reflection.
 */
package com.zendetor.sieve;

import appeng.api.stacks.AEItemKey;

import com.zendetor.ZendeTor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Read-only view of Ex Deorum's sieve recipes, read by reflection and cached per recipe manager.
 */
public final class SieveRecipes {

    /**
     * Namespace that recognises recipe types and mesh items here, and chunk and pebble items in
     * SieveCompaction.
     */
    public static final String MOD = "exdeorum";

    /** Mesh id to parallel operations. */
    private static final Map<String, Integer> MESH_PARALLEL = Map.of(
            "string_mesh", 16,
            "flint_mesh", 32,
            "iron_mesh", 48,
            "golden_mesh", 64,
            "diamond_mesh", 128,
            "netherite_mesh", 256);

    /**
     * No recipe-identity check is made here, so a cached Catalog is reused until invalidate or
     * until a different manager is seen.
     */
    private static final Map<RecipeManager, Catalog> CACHE = new WeakHashMap<>();

    public static boolean isMesh(ItemStack stack) {
        return meshParallel(stack) > 0;
    }

    public static int meshParallel(ItemStack stack) {
        if (stack.isEmpty()) return 0;
        ResourceLocation key = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // For example, exdeorum:iron_mesh gives 48; an unlisted path or any other namespace gives
        // 0, so isMesh is false.
        return key.getNamespace().equals(MOD) ? MESH_PARALLEL.getOrDefault(key.getPath(), 0) : 0;
    }

    public static synchronized void invalidate() {
        CACHE.clear();
    }

    public static synchronized Catalog get(Level level) {
        if (level == null || ModList.get() == null || !ModList.get().isLoaded(MOD)) return EMPTY;
        var manager = level.getRecipeManager();
        // Runs under the class lock, so read happens at most once per manager; an EMPTY result
        // from a failed read is cached as well.
        return CACHE.computeIfAbsent(manager, ignored -> read(level, manager));
    }

    private static final class MossRule {

        /**
         * Set when MossRule is first used, that is on the first limitMoss call, so a failed lookup
         * logs its warning once.
         */
        private static final ModConfigSpec.BooleanValue VALUE = find();

        private static ModConfigSpec.BooleanValue find() {
            try {
                Class<?> config = Class.forName("thedarkcolour.exdeorum.config.EConfig");
                Object server = config.getField("SERVER").get(null);
                // Reads the public static SERVER field, then the setting as a public field of that
                // object.
                return (ModConfigSpec.BooleanValue) server.getClass().getField("limitMossSieveDrops").get(server);
            } catch (ReflectiveOperationException | LinkageError exception) {
                ZendeTor.LOGGER.warn("Could not read Ex Deorum's moss sieve setting", exception);
                return null;
            }
        }
    }

    public static boolean limitMoss(ItemStack input) {
        // When the setting could not be read, moss is not limited.
        return input.is(Items.MOSS_BLOCK) && MossRule.VALUE != null && MossRule.VALUE.get();
    }

    /** One recipe: an input it accepts, the fixed item it yields, and its probabilistic amount. */
    public record Drop(ResourceLocation id, Ingredient ingredient, ItemStack result, NumberProvider amount, boolean heavy) {

        /**
         * Rolls the amount; each fortune level has a 30% chance to add another roll.
         */
        public long roll(LootContext context, RandomSource random, int fortune) {
            // Example: fortune 2 with an amount that always yields 1 gives 1 plus 0 to 2 extra
            // rolls, so 1 to 3; a sum below zero is clamped to 0.
            long rolled = amount.getInt(context);
            for (int i = 0; i < fortune; i++) {
                if (random.nextFloat() < 0.3F) rolled += amount.getInt(context);
            }
            return Math.max(0, rolled);
        }
    }

    /** One input material on one mesh with its drops, for the preview. */
    public record Display(ItemStack material, ItemStack mesh, boolean heavy, List<Drop> drops) {}

    /** All sieve recipes, indexed by mesh and by input. */
    public record Catalog(Map<Item, List<Drop>> byMesh, Map<Item, List<Drop>> byInput, Set<Item> complexInputs,
                          List<ItemStack> choices, List<Display> display) {

        /** True when any sieve recipe accepts this stack. */
        public boolean accepts(ItemStack stack) {
            if (stack.isEmpty()) return false;
            // Fast path by item; only meshes marked in complexInputs are then searched in full,
            // because their ingredients may accept stacks not listed by getItems.
            List<Drop> simple = byInput.get(stack.getItem());
            if (simple != null && simple.stream().anyMatch(drop -> drop.ingredient.test(stack))) return true;
            // byMesh.get never returns null here, because a mesh is added to complexInputs only
            // after it gets a byMesh entry.
            return !complexInputs.isEmpty() && complexInputs.stream().anyMatch(mesh -> byMesh.get(mesh).stream()
                    .anyMatch(drop -> drop.ingredient.test(stack)));
        }

        /** The drops this mesh yields from this input. */
        public List<Drop> drops(ItemStack input, ItemStack mesh) {
            // Each drop's ingredient is tested against the actual stack, so components on the
            // input still decide the match.
            if (input.isEmpty() || !isMesh(mesh)) return List.of();
            return byMesh.getOrDefault(mesh.getItem(), List.of()).stream()
                    .filter(drop -> drop.ingredient.test(input)).toList();
        }
    }

    private static final Catalog EMPTY = new Catalog(Map.of(), Map.of(), Set.of(), List.of(), List.of());

    private static Catalog read(Level level, RecipeManager manager) {
        Map<Item, List<Drop>> byMesh = new LinkedHashMap<>();
        Map<Item, List<Drop>> byInput = new HashMap<>();
        Set<Item> complexInputs = new HashSet<>();
        Map<AEItemKey, ItemStack> choices = new LinkedHashMap<>();
        // Preview grouping key; normal and compressed recipes for the same input and mesh form
        // separate rows.
        record DisplayKey(AEItemKey input, Item mesh, boolean heavy) {}
        Map<DisplayKey, List<Drop>> groups = new LinkedHashMap<>();

        List<RecipeHolder<?>> recipes = manager.getRecipes().stream()
                .filter(holder -> {
                    ResourceLocation typeId = BuiltInRegistries.RECIPE_TYPE.getKey(holder.value().getType());
                    // The null check skips recipe types that have no registry id.
                    return typeId != null && typeId.getNamespace().equals(MOD)
                            && (typeId.getPath().equals("sieve") || typeId.getPath().equals("compressed_sieve"));
                })
                .toList();
        if (recipes.isEmpty()) return EMPTY;

        try {
            // getField finds only public fields; a missing class or field is caught below, logged,
            // and yields EMPTY.
            Class<?> type = Class.forName("thedarkcolour.exdeorum.recipe.sieve.SieveRecipe");
            Field material = type.getField("ingredient");
            Field mesh = type.getField("mesh");
            Field amount = type.getField("resultAmount");
            Field handOnly = type.getField("byHandOnly");
            Field nbt = type.getField("dependsOnNbt");

            for (RecipeHolder<?> holder : recipes) {
                Recipe<?> recipe = holder.value();
                if (!type.isInstance(recipe)) continue;

                // Recipes marked for hand use only are left out of the catalog.
                if (handOnly.getBoolean(recipe)) continue;
                Ingredient ingredient = (Ingredient) material.get(recipe);
                ItemStack result = recipe.getResultItem(level.registryAccess());
                if (result == null || result.isEmpty()) continue;
                var inputStacks = ingredient.getItems();
                if (inputStacks.length == 0) continue;

                // The result is stored with count 1 because the quantity comes from rolling
                // amount; heavy marks recipes of the compressed_sieve type.
                Drop drop = new Drop(holder.id(), ingredient, result.copyWithCount(1),
                        (NumberProvider) amount.get(recipe),
                        BuiltInRegistries.RECIPE_TYPE.getKey(recipe.getType()).getPath().equals("compressed_sieve"));
                // Collects each mesh item once, so a mesh listed twice in the ingredient does not
                // add the drop to it twice.
                Set<Item> meshes = new HashSet<>();
                for (ItemStack meshStack : ((Ingredient) mesh.get(recipe)).getItems()) {
                    if (!isMesh(meshStack) || !meshes.add(meshStack.getItem())) continue;
                    byMesh.computeIfAbsent(meshStack.getItem(), key -> new ArrayList<>()).add(drop);
                    // Recipes that depend on NBT, or that use a custom ingredient, send their mesh
                    // to the full search in accepts.
                    if (nbt.getBoolean(recipe) || ingredient.isCustom()) complexInputs.add(meshStack.getItem());

                    for (ItemStack stack : inputStacks) {
                        if (stack.isEmpty() || !ingredient.test(stack)) continue;
                        AEItemKey key = AEItemKey.of(stack);
                        // The first stack seen for each key is the one kept for choices and
                        // display.
                        choices.putIfAbsent(key, stack.copyWithCount(1));
                        List<Drop> group = groups.computeIfAbsent(
                                new DisplayKey(key, meshStack.getItem(), drop.heavy()), ignored -> new ArrayList<>());
                        // Stops a drop from entering the same group twice when the same input key
                        // appears more than once.
                        if (!group.contains(drop)) group.add(drop);
                    }
                }

                // byInput is filled only when the recipe has at least one recognised mesh, so
                // accepts never admits inputs that no mesh can sieve.
                if (!meshes.isEmpty()) {
                    for (ItemStack stack : inputStacks) {
                        if (!stack.isEmpty()) byInput.computeIfAbsent(stack.getItem(), key -> new ArrayList<>()).add(drop);
                    }
                }
            }
            // Both indexes become unmodifiable before they go into the Catalog.
            byInput.replaceAll((input, drops) -> List.copyOf(drops));
            byMesh.replaceAll((input, drops) -> List.copyOf(drops));

            // Preview rows keep the order in which groups were first created while recipes were
            // read.
            List<Display> display = groups.entrySet().stream()
                    .map(entry -> new Display(choices.get(entry.getKey().input()),
                            new ItemStack(entry.getKey().mesh()), entry.getKey().heavy(), List.copyOf(entry.getValue())))
                    .toList();
            List<ItemStack> sorted = choices.values().stream()
                    .sorted(Comparator.comparing(stack -> BuiltInRegistries.ITEM.getKey(stack.getItem()).toString()))
                    .toList();
            return new Catalog(Map.copyOf(byMesh), Map.copyOf(byInput), Set.copyOf(complexInputs), sorted, display);
        } catch (ReflectiveOperationException | LinkageError exception) {
            ZendeTor.LOGGER.error("Could not read Ex Deorum sieve recipes", exception);
            return EMPTY;
        }
    }

    private SieveRecipes() {}
}
