/*
 * Defines the five gene traits, each with per-level cost steps and display colours indexed by
 * level. Levels are clamped to 0..maximum before use, and cost sums the steps up to the chosen
 * level.
 */
package com.zendetor.genebank;

import java.util.Locale;

public enum GeneBankTraits {
	PRODUCTIVITY(new int[] {1, 8, 32, 64}, new int[] {0x276234, 0x233e9b, 0x672680, 0x991f32}),
	WEATHER(new int[] {1, 2, 8}, new int[] {0x276234, 0x672680, 0x991f32}),
	BEHAVIOR(new int[] {1, 8, 8}, new int[] {0x276234, 0x672680, 0x991f32}),
	TEMPER(new int[] {1, 2, 4, 8}, new int[] {0x672680, 0x991f32, 0x233e9b, 0x276234}),
	ENDURANCE(new int[] {1, 8, 32, 64}, new int[] {0x276234, 0x233e9b, 0x672680, 0x991f32});

	/**
	 * Has to equal the number of constants, because other classes use it to size their per-trait
	 * arrays.
	 */
	public static final int COUNT = 5;
	private static final GeneBankTraits[] ORDER = values();

	private final int[] costs;
	private final int[] colors;

	GeneBankTraits(int[] costs, int[] colors) {
		this.costs = costs;
		this.colors = colors;
	}

	public static GeneBankTraits at(int index) {
		return ORDER[index];
	}

	public int maximum() {
		// The highest level is one below the number of cost steps, so WEATHER, with three steps,
		// tops out at 2.
		return costs.length - 1;
	}

	public int clamp(int level) {
		return Math.clamp(level, 0, maximum());
	}

	public int color(int level) {
		// ORs in a fully opaque alpha byte over the stored RGB.
		return 0xff000000 | colors[clamp(level)];
	}

	public int cost(int level) {
		int sum = 0;
		// The cost is cumulative: ENDURANCE level 2 costs 1+8+32 = 41, and level 9 is clamped to 3
		// and costs 105.
		for (int i = 0; i <= clamp(level); i++) sum += costs[i];
		return sum;
	}

	public String key() {
		// Builds the translation key from the lower-cased constant name.
		return "gui.ae2mm.gene_bank." + name().toLowerCase(Locale.ROOT);
	}
}
