/*
 * Does the integer arithmetic for sizing factory processing rounds: how many parallel operations
 * each recipe gets, how long queues are, and which pattern slots run. Products are computed in
 * long and clamped to Integer.MAX_VALUE by bounded. select admits at most maximum distinct
 * recipes, in list order, then spends each recipe's limit across its slots by index.
 * selectAffordable first tries the accelerated parallel and then binary-searches down toward base
 * using a caller-supplied cost predicate.
 */
package com.zendetor.factory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public final class FactoryRoundPlanner {
	private FactoryRoundPlanner() {
	}

	public static int acceleratedParallel(int base, int accelerators, int maximum) {
		int speedup = Math.clamp(accelerators, 1, 1_024);
		// Accelerators are clamped to 1..1024. For example, base 4, accelerators 8, maximum 2
		// gives 4*8/2 = 16; with 2 or fewer accelerators it returns base unchanged.
		return speedup <= maximum ? base : bounded((long) base * speedup / Math.max(1, maximum));
	}

	public static int recipeParallel(int base, int maximum, int issuable) {
		// Computes base × (maximum − issuable), with each factor kept at least 1. For example,
		// base 4, maximum 3 gives 8 for issuable 1 and 4 for issuable 2 or more.
		return bounded((long) Math.max(1, base) * Math.max(1, maximum - Math.max(1, issuable)));
	}

	public static int recipeLimit(int recipeParallel, int multiplier) {
		return bounded((long) recipeParallel * multiplier);
	}

	public static int recipeQueue(int base, int maximum, int multiplier) {
		// Twice the limit of a single active recipe at the given multiplier.
		return bounded(2 * (long) recipeLimit(recipeParallel(base, maximum, 1), multiplier));
	}

	public static int totalQueue(int base, int maximum, int bulk) {
		return bounded(2 * (long) maximumRoundSize(base, maximum, bulk));
	}

	private static int bounded(long value) {
		return (int) Math.min(Integer.MAX_VALUE, value);
	}

	public static int maximumRoundSize(int base, int maximum) {
		return maximumRoundSize(base, maximum, 0);
	}

	public static int maximumRoundSize(int base, int maximum, int bulk) {
		int best = 0;
		// Tries every active-recipe count from 1 to maximum, giving up to bulk of those recipes
		// the bulk multiplier. For example, base 1, maximum 3, bulk 1 yields 2×1000 = 2000, then
		// 1×1001, then 1×1002, so the result is 2000.
		for (int active = 1; active <= Math.max(1, maximum); active++) {
			int multiplier = active + Math.min(active, bulk) * (FactoryRecipes.BULK_MULTIPLIER - 1);
			best = Math.max(best, recipeLimit(recipeParallel(base, maximum, active), multiplier));
		}
		return best;
	}

	public static List<Integer> select(List<String> recipes, int base, int maximum) {
		// Each slot gets capacity 1, and the chosen indices come back in ascending order.
		return new ArrayList<>(select(recipes, Collections.nCopies(recipes.size(), 1), base, maximum).keySet());
	}

	public static Map<Integer, Integer> select(List<String> recipes, List<Integer> capacities, int base, int maximum) {
		return select(recipes, capacities, base, maximum, Map.of());
	}

	public static Map<Integer, Integer> select(List<String> recipes, List<Integer> capacities, int base, int maximum, Map<String, Integer> multipliers) {
		Map<String, Integer> active = new LinkedHashMap<>();
		for (String recipe : recipes) {
			// Null recipes are ignored and duplicates count once. Distinct recipes past the first
			// maximum (at least 1) are excluded entirely.
			if (recipe != null && active.size() < Math.max(1, maximum)) {
				active.putIfAbsent(recipe, 0);
			}
		}
		// The per-recipe parallel shrinks as more distinct recipes are active.
		int recipeBase = recipeParallel(base, maximum, active.size());
		Map<Integer, Integer> selected = new LinkedHashMap<>();
		for (int index = 0; index < recipes.size(); index++) {
			String recipe = recipes.get(index);
			if (recipe == null || !active.containsKey(recipe)) {
				continue;
			}
			int multiplier = multipliers.getOrDefault(recipe, 1);
			int limit = recipeLimit(recipeBase, multiplier);
			// Slots of the same recipe share one limit. For example, limit 8 with two slots of
			// capacity 5 selects 5, then 3.
			int remaining = Math.min(capacities.get(index), limit - active.get(recipe));
			if (remaining > 0) {
				active.put(recipe, active.get(recipe) + remaining);
				selected.put(index, remaining);
			}
		}
		return selected;
	}

	public static Map<Integer, Integer> selectAffordable(List<String> recipes, List<Integer> capacities, int base, int maximum, int maximumRecipes, Map<String, Integer> multipliers, Predicate<Map<Integer, Integer>> affordable) {
		// Here maximum is passed as select's base parameter and maximumRecipes as its maximum.
		Map<Integer, Integer> accelerated = select(recipes, capacities, maximum, maximumRecipes, multipliers);
		if (maximum <= base || accelerated.isEmpty() || affordable.test(accelerated)) {
			return accelerated;
		}

		// Binary search for the largest parallel between base and maximum that is still affordable.
		Map<Integer, Integer> selected = select(recipes, capacities, base, maximumRecipes, multipliers);
		int low = base + 1, high = maximum - 1;
		while (low <= high) {
			// The search finds the largest affordable value only if affordability fails for every
			// value above some threshold.
			int mid = low + (high - low) / 2;
			Map<Integer, Integer> candidate = select(recipes, capacities, mid, maximumRecipes, multipliers);
			if (affordable.test(candidate)) {
				selected = candidate;
				low = mid + 1;
			} else {
				high = mid - 1;
			}
		}
		return selected;
	}
}
