/*
 * Builds and caches the list of core fusion recipes for a level. It merges the "core"
 * machine-processing additions with the recipes DraconicCoreRecipes reads from the loaded recipe
 * set, keeping only those the catalog allows. The cache is keyed by RecipeManager and is rebuilt
 * whenever the manager hands back a different recipe collection object; invalidate drops every
 * entry. catalystLimit and material answer item-stack questions against that cached list.
 */
package com.zendetor.fusion;

import appeng.api.stacks.GenericStack;

import com.zendetor.integration.DraconicCoreRecipes;
import com.zendetor.processing.MachineProcessingRecipe;
import com.zendetor.processing.MachineProcessingRecipes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.WeakHashMap;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;

public final class CoreRecipes {
	/**
	 * Weak keys let the entry for a discarded RecipeManager be collected without an explicit
	 * invalidate.
	 */
	private static final WeakHashMap<RecipeManager, Cache> CACHES = new WeakHashMap<>();

	private CoreRecipes() {}

	public static synchronized void invalidate() {
		CACHES.clear();
	}

	public static synchronized List<CoreRecipe> get(Level level) {
		// Without a level or the draconicevolution mod, callers get an empty immutable list and
		// nothing is cached.
		if (level == null || !ModList.get().isLoaded("draconicevolution")) return List.of();
		RecipeManager recipes = level.getRecipeManager();
		Collection<RecipeHolder<?>> loaded = recipes.getRecipes();
		Cache cached = CACHES.get(recipes);
		// This compares by identity: any different collection instance triggers a full rebuild,
		// even if its contents are equal.
		if (cached == null || cached.loaded != loaded) {
			MachineProcessingRecipes.Catalog catalog = MachineProcessingRecipes
				.forMachine(level, "core");
			List<CoreRecipe> replacement = new ArrayList<>();
			for (var registered : catalog.additions()) {
				MachineProcessingRecipe recipe = registered.value();
				// The first input becomes the catalyst, so each addition needs at least one input
				// or getFirst throws.
				GenericStack center = recipe.inputs().getFirst();
				// For inputs [A×1, B×4, C×2], the catalyst is A with count 1 and the parts are B×4
				// and C×2; long amounts are cast to int.
				List<CoreRecipe.Part> parts = recipe.inputs().subList(1, recipe.inputs().size())
					.stream()
					.map(ingredient -> new CoreRecipe.Part(MachineProcessingRecipe.ingredient(ingredient),
						(int)ingredient.amount(), true))
					.toList();
				// Additions get tier 0, and their factory ignores its arguments and returns the
				// recipe's own result item; a negative energy falls back to 4000 before fe
				// converts it.
				replacement.add(new CoreRecipe(registered.id(), MachineProcessingRecipe.ingredient(center),
					(int)center.amount(), 0,
					MachineProcessingRecipes.fe(recipe.energy() < 0 ? 4_000 : recipe.energy()),
					parts, (world, lookup, structure, contents, tier) -> recipe.getResultItem(lookup)));
			}
			for (CoreRecipe core : DraconicCoreRecipes.read(loaded)) {
				// Draconic recipes keep their catalyst, tier, parts and factory, but their energy
				// is passed through catalog.fe with the recipe's own FE value.
				if (catalog.allows(core.id())) {
					replacement.add(new CoreRecipe(core.id(), core.catalyst(), core.catalystCount(),
						core.tier(), catalog.fe(core.id(), core.energyFE()), core.parts(), core.factory()));
				}
			}
			// Stored as an immutable copy so returned lists cannot alter the cache.
			cached = new Cache(loaded, List.copyOf(replacement));
			CACHES.put(recipes, cached);
		}
		return cached.recipes;
	}

	public static int catalystLimit(Level level, ItemStack stack) {
		return catalystLimit(get(level), stack);
	}

	/**
	 * Returns the largest catalystCount among available recipes whose catalyst accepts the stack,
	 * or 0 if none do; if recipes needing 1 and 4 both match, the result is 4.
	 */
	public static int catalystLimit(List<CoreRecipe> recipes, ItemStack stack) {
		return recipes.stream()
			.filter(CoreRecipe::available)
			.filter(recipe -> CoreRecipe.accepts(recipe.catalyst(), recipe.catalystCount(), stack))
			.mapToInt(CoreRecipe::catalystCount)
			.max()
			.orElse(0);
	}

	/**
	 * This checks the parts of every recipe, not the catalysts, and does not filter on
	 * availability.
	 */
	public static boolean material(Level level, ItemStack stack) {
		return get(level).stream().anyMatch(recipe ->
			recipe.parts().stream().anyMatch(part ->
			CoreRecipe.accepts(part.ingredient(), part.count(), stack)));
	}

	private record Cache(Collection<RecipeHolder<?>> loaded, List<CoreRecipe> recipes) {}
}
