/*
 * Turns bee breeding recipes and item conversion recipes into bee nest machine entries whose
 * inputs are spawn eggs. breeding groups recipes by an unordered parent pair and gives each child
 * of that pair its own flower. pollination pairs a source egg with a provider bee's egg plus a
 * feeder, and drops pairs whose recipes disagree on the output. Both sort recipes by id first, so
 * output order and the recipe kept for a duplicate follow recipe ids, not load order. Egg stacks
 * become ingredients through eggIngredient, and entry ids are built by id and path.
 */
package com.zendetor.beenest;

import appeng.api.stacks.AEItemKey;

import cy.jdkdigital.productivebees.common.crafting.ingredient.BeeIngredient;
import cy.jdkdigital.productivebees.common.recipe.BeeBreedingRecipe;
import cy.jdkdigital.productivebees.common.recipe.ItemConversionRecipe;
import cy.jdkdigital.productivebees.util.BeeCreator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeMap;

import net.minecraft.core.component.DataComponentPredicate;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.neoforge.common.crafting.DataComponentIngredient;

final class BeeNestBreeding {

    private static final ResourceLocation FEEDER =
            ResourceLocation.parse("productivebees:feeder");
    private static final ResourceLocation CONFIGURABLE_EGG =
            ResourceLocation.parse("productivebees:spawn_egg_configurable_bee");
    /**
     * Orders ids by their full namespace:path string; it sorts recipes and fixes the order of
     * parents and children.
     */
    private static final Comparator<ResourceLocation> BY_ID =
            Comparator.comparing(ResourceLocation::toString);

    private record Parents(ResourceLocation first, ResourceLocation second) { }

    /**
     * A child of a family, with the recipe that first produced it and the egg it yields.
     */
    private record Family(ResourceLocation recipe, ItemStack offspring) { }

    /**
     * Compares eggs as AE item keys, item plus components, so entity data tells eggs of one item
     * apart.
     */
    private record PollinationKey(AEItemKey source, AEItemKey pollen) { }

    /**
     * A recipe is skipped when either parent or the child has no species or no spawn egg, or when
     * both parents are the same species.
     */
    static List<BeeNestRecipes.Entry> breeding(List<RecipeHolder<BeeBreedingRecipe>> breeding) {
        var families = new LinkedHashMap<Parents, TreeMap<ResourceLocation, Family>>();
        // Caches one egg lookup per species, empty results included, so each species is looked up
        // once; the second loop reuses these eggs for ingredients.
        var eggs = new HashMap<ResourceLocation, ItemStack>();
        for (var holder : breeding.stream().sorted(Comparator.comparing(RecipeHolder::id, BY_ID)).toList()) {
            var recipe = holder.value();
            var first = species(recipe.parent1.get());
            var second = species(recipe.parent2.get());
            var offspring = species(recipe.offspring.get());
            if (first == null || second == null || offspring == null || first.equals(second)
                    || eggs.computeIfAbsent(first, BeeCreator::getSpawnEgg).isEmpty()
                    || eggs.computeIfAbsent(second, BeeCreator::getSpawnEgg).isEmpty()) {
                continue;
            }
            var output = eggs.computeIfAbsent(offspring, BeeCreator::getSpawnEgg);
            if (output.isEmpty()) {
                continue;
            }
            // Example: parents b:x and a:y become Parents(a:y, b:x), the same key a recipe listing
            // them the other way round gets.
            var pair = BY_ID.compare(first, second) < 0 ? new Parents(first, second) : new Parents(second, first);
            // Children sort by id within a family; putIfAbsent keeps the smallest recipe id when
            // several recipes give one pair the same child.
            families.computeIfAbsent(pair, ignored -> new TreeMap<>(BY_ID))
                    .putIfAbsent(offspring, new Family(holder.id(), output));
        }

        var result = new ArrayList<BeeNestRecipes.Entry>();
        for (var family : families.entrySet()) {
            var parents = family.getKey();
            // These lookups cannot miss, since a family is created only after both parent eggs
            // were found non-empty.
            var first = eggIngredient(eggs.get(parents.first()));
            var second = eggIngredient(eggs.get(parents.second()));
            int index = 0;
            for (var offspring : family.getValue().values()) {
                // Flowers go out in child order: the first child gets a rose bush, the second a
                // poppy, and so on; children past the eighth get no entry.
                if (index >= BeeNestRecipes.FLOWERS.size()) {
                    break;
                }
                var flower = Ingredient.of(BeeNestRecipes.FLOWERS.get(index++));
                // Two of the flower are required, and interchangeable parents let either parent
                // egg go in either of the first two slots.
                result.add(new BeeNestRecipes.Entry(id("breeding", offspring.recipe()),
                        List.of(first, second, flower), List.of(1, 1, 2),
                        offspring.offspring(), BeeNestRecipes.FEE, true));
            }
        }
        return List.copyOf(result);
    }

    static List<BeeNestRecipes.Entry> pollination(List<RecipeHolder<ItemConversionRecipe>> conversions) {
        // Without the feeder there is no third input, so no pollination entries are produced.
        if (!BuiltInRegistries.ITEM.containsKey(FEEDER)) {
            return List.of();
        }
        var feeder = Ingredient.of(BuiltInRegistries.ITEM.get(FEEDER));
        var result = new LinkedHashMap<PollinationKey, BeeNestRecipes.Entry>();
        var conflicting = new HashSet<PollinationKey>();
        for (var holder : conversions.stream().sorted(Comparator.comparing(RecipeHolder::id, BY_ID)).toList()) {
            var recipe = holder.value();
            // The negated comparison also skips a NaN chance, not just zero or negative ones.
            if (!beeEgg(recipe.output) || !(recipe.chance > 0)) {
                continue;
            }
            // Each listed stack is tried on its own and must be a bee egg that the ingredient
            // itself still accepts.
            for (var source : recipe.ingredient.getItems()) {
                if (!beeEgg(source) || !recipe.ingredient.test(source)) {
                    continue;
                }
                for (var providedBee : recipe.getBees()) {
                    var providerSpecies = species(providedBee);
                    if (providerSpecies == null) {
                        continue;
                    }
                    var pollen = BeeCreator.getSpawnEgg(providerSpecies);
                    if (pollen.isEmpty()) {
                        continue;
                    }
                    var sourceKey = AEItemKey.of(source);
                    var pollenKey = AEItemKey.of(pollen);
                    // A bee pollinating its own egg would need the same egg in both slots, so that
                    // pair is dropped.
                    if (sourceKey.equals(pollenKey)) {
                        continue;
                    }
                    var mapping = new PollinationKey(sourceKey, pollenKey);
                    var output = recipe.output;
                    // The suffix adds the provider species and the source egg's species, so one
                    // conversion recipe gives a distinct id per source and provider.
                    var recipeId = id("pollination", holder.id())
                            .withSuffix("/" + path(providerSpecies) + "/" + path(eggIdentity(source)));
                    var entry = new BeeNestRecipes.Entry(recipeId,
                            List.of(eggIngredient(source), eggIngredient(pollen), feeder), List.of(1, 1, 1),
                            output, BeeNestRecipes.FEE);
                    // The first entry for a source and pollen pair wins; a later one with the same
                    // output is dropped, while one with a different output marks the pair as
                    // conflicting.
                    var existing = result.putIfAbsent(mapping, entry);
                    if (existing != null && !ItemStack.matches(existing.output(), entry.output())) {
                        conflicting.add(mapping);
                    }
                }
            }
        }
        // Conflicting pairs are removed entirely, first entry included, because one pair of eggs
        // cannot map to two outputs.
        conflicting.forEach(result::remove);
        return List.copyOf(result.values());
    }

    /**
     * A configurable egg counts only if its entity data names the configurable bee, its type
     * resolves to an id other than the egg item, and that species has a spawn egg. Otherwise the
     * vanilla bee egg counts, as does any spawn egg item whose id is in the productivebees
     * namespace and starts with spawn_egg_.
     */
    private static boolean beeEgg(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        var item = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (item.equals(CONFIGURABLE_EGG)) {
            var data = stack.get(DataComponents.ENTITY_DATA);
            if (data == null || !"productivebees:configurable_bee".equals(data.copyTag().getString("id"))) {
                return false;
            }
            var resolved = eggIdentity(stack);
            return !resolved.equals(item) && !BeeCreator.getSpawnEgg(resolved).isEmpty();
        }
        return stack.is(Items.BEE_SPAWN_EGG)
                || stack.getItem() instanceof SpawnEggItem
                        && "productivebees".equals(item.getNamespace())
                        && item.getPath().startsWith("spawn_egg_");
    }

    /**
     * Reads the species a configurable egg stands for from the type tag of its entity data. Other
     * stacks, and types that fail to parse, fall back to the item id, which beeEgg uses to spot an
     * unresolved egg.
     */
    private static ResourceLocation eggIdentity(ItemStack stack) {
        var item = BuiltInRegistries.ITEM.getKey(stack.getItem());
        var data = stack.get(DataComponents.ENTITY_DATA);
        if (item.equals(CONFIGURABLE_EGG) && data != null) {
            var resolved = ResourceLocation.tryParse(data.copyTag().getString("type"));
            if (resolved != null) {
                return resolved;
            }
        }
        return item;
    }

    /**
     * A stack without entity data must match strictly, components included. With entity data, only
     * the item and an equal entity data component are required, so other components on the
     * inserted egg are ignored.
     */
    private static Ingredient eggIngredient(ItemStack stack) {
        var data = stack.get(DataComponents.ENTITY_DATA);
        if (data == null) {
            return DataComponentIngredient.of(true, stack);
        }
        return DataComponentIngredient.of(false, DataComponentPredicate.builder()
                .expect(DataComponents.ENTITY_DATA, data)
                .build(), stack.getItem());
    }

    private static ResourceLocation species(BeeIngredient ingredient) {
        return ingredient == null ? null : ingredient.getBeeType();
    }

    /**
     * Example: kind breeding and source a:b give ae2mm:bee_nest/breeding/a/b.
     */
    private static ResourceLocation id(String kind, ResourceLocation source) {
        return ResourceLocation.fromNamespaceAndPath("ae2mm", "bee_nest/" + kind + "/" + path(source));
    }

    private static String path(ResourceLocation id) {
        return id.getNamespace() + "/" + id.getPath();
    }

    private BeeNestBreeding() { }
}
