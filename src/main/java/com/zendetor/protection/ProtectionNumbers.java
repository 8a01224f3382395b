/*
 * Parses amounts that may end in a one-letter decimal suffix, and provides the saturating addition
 * used to sum item counts.
 */
package com.zendetor.protection;

import java.util.Locale;
import java.util.OptionalLong;

public final class ProtectionNumbers {
	private ProtectionNumbers() {
	}

	public static OptionalLong parse(String text) {
		// Accepts 1 to 19 digits, optionally followed by k, m, g, t or e in either case. Signs,
		// spaces, decimals and null all give an empty result.
		if (text == null || !text.matches("[0-9]{1,19}[kKmMgGtTeE]?"))
			return OptionalLong.empty();
		var value = text.toLowerCase(Locale.ROOT);
		var multiplier = switch (value.charAt(value.length() - 1)) {
			case 'k' -> 1_000L;
			case 'm' -> 1_000_000L;
			case 'g' -> 1_000_000_000L;
			case 't' -> 1_000_000_000_000L;
			case 'e' -> 1_000_000_000_000_000_000L;
			default -> 1L;
		};

		try {
			// The suffix is stripped before parsing. For example, "12k" gives 12 × 1000 = 12000.
			// "10e" overflows in multiplyExact, and 19 digits above Long.MAX_VALUE fail parseLong;
			// both give an empty result.
			var number = Long.parseLong(multiplier == 1 ? value : value.substring(0, value.length() - 1));
			return OptionalLong.of(Math.multiplyExact(number, multiplier));
		} catch (NumberFormatException | ArithmeticException exception) {
			return OptionalLong.empty();
		}
	}

	// Saturating addition: clamps to Long.MAX_VALUE instead of overflowing
	public static long add(long a, long b) {
		return b > Long.MAX_VALUE - a ? Long.MAX_VALUE : a + b;
	}
}
