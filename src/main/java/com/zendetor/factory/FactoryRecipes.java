/*
 * Matches AE2 processing patterns against Mekanism recipes and works out the parallel multiplier
 * for a match. match returns null whenever the pattern is not a processing pattern, Mekanism is
 * not loaded, the delivered amounts differ from the encoded ones, either side is empty, or the
 * amount helpers throw. A static generation counter, bumped by invalidate, lets callers compare
 * generation() values to tell whether data they cached earlier is out of date.
 */
package com.zendetor.factory;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEKey;
import appeng.crafting.pattern.AEProcessingPattern;

import com.zendetor.integration.FactoryChemicalKeys;
import com.zendetor.integration.MekanismFactoryRecipes;

import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;

public final class FactoryRecipes {
	public static final int BULK_MULTIPLIER = 1000;
	/**
	 * The three- and four-argument Match constructors pass this value as nativeEnergyAE.
	 */
	public static final double STANDARD_ROUND_FEE = -1;
	/**
	 * The counter only ever increases, so any change in the value read through generation() means
	 * invalidate has been called.
	 */
	private static long generation;
	private FactoryRecipes() {
	}

	public static void invalidate() {
		generation++;
	}

	public static long generation() {
		return generation;
	}

	public static boolean chemicalsAvailable() {
		return ModList.get().isLoaded("mekanism") && ModList.get().isLoaded("appmek") && FactoryChemicalKeys.available();
	}

	/**
	 * Built through the shorter constructors, primaryProduct is null.
	 */
	public record Match(String recipe, Map<AEKey, Long> inputs, Map<AEKey, Long> outputs, Map<AEKey, Long> remainders, double nativeEnergyAE, ResourceLocation primaryProduct) {
		public Match(String recipe, Map<AEKey, Long> inputs, Map<AEKey, Long> outputs, Map<AEKey, Long> remainders, double standardRoundFeeAe) {
			this(recipe, inputs, outputs, remainders, standardRoundFeeAe, null);
		}

		public Match(String recipe, Map<AEKey, Long> inputs, Map<AEKey, Long> outputs) {
			this(recipe, inputs, outputs, Map.of());
		}

		public Match(String recipe, Map<AEKey, Long> inputs, Map<AEKey, Long> outputs, Map<AEKey, Long> remainders) {
			this(recipe, inputs, outputs, remainders, STANDARD_ROUND_FEE);
		}

		public int parallelMultiplier() {
			// Returns 1000 only when both maps are non-empty and every key on both sides is a
			// fluid or a chemical. For example, fluid in and fluid out gives 1000, while a single
			// item key on either side, or an empty map, gives 1.
			return !inputs.isEmpty() && !outputs.isEmpty() && inputs.keySet().stream().allMatch(FactoryRecipes::bulkKey) && outputs.keySet().stream().allMatch(FactoryRecipes::bulkKey) ? BULK_MULTIPLIER : 1;
		}
	}

	private static boolean bulkKey(AEKey key) {
		// Chemical keys count as bulk only while the mekanism and appmek mods are loaded and
		// FactoryChemicalKeys reports itself available.
		return key instanceof AEFluidKey || (chemicalsAvailable() && FactoryChemicalKeys.isChemical(key));
	}

	public static Match match(Level level, Set<ResourceLocation> machines, IPatternDetails details, Map<AEKey, Long> delivered) {
		if (!(details instanceof AEProcessingPattern pattern) || !ModList.get().isLoaded("mekanism")) {
			return null;
		}

		try {
			var encoded = FactoryAmounts.of(pattern.getSparseInputs());
			// A null delivered map skips this check; otherwise the delivered amounts must equal
			// the encoded sparse inputs exactly.
			if (delivered != null && !encoded.equals(delivered)) {
				return null;
			}
			var outputs = FactoryAmounts.of(pattern.getOutputs());
			if (encoded.isEmpty() || outputs.isEmpty()) {
				return null;
			}
			return MekanismFactoryRecipes.match(level, machines, encoded, outputs);
		} catch (ArithmeticException | IllegalArgumentException ignored) {
			return null;
		}
	}
}
