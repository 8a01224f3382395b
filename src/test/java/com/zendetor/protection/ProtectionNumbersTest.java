/*
 * Pins the rules of ProtectionNumbers. parse takes plain digits with at most one suffix letter of
 * either case, and each step along k, m, g, t, e multiplies by another 1,000. It returns empty for
 * anything else and for any value past Long.MAX_VALUE. add clamps at Long.MAX_VALUE instead of
 * wrapping.
 */
package com.zendetor.protection;

import org.junit.jupiter.api.Test;

import java.util.OptionalLong;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ProtectionNumbersTest {
    @Test
    void thresholdTakesDigitsWithOneSuffix() {
        assertEquals(OptionalLong.of(64), ProtectionNumbers.parse("64"));
        assertEquals(OptionalLong.of(2_000), ProtectionNumbers.parse("2k"));
        assertEquals(OptionalLong.of(3_000_000), ProtectionNumbers.parse("3M"));
        assertEquals(OptionalLong.of(5_000_000_000L), ProtectionNumbers.parse("5g"));
        assertEquals(OptionalLong.of(7_000_000_000_000L), ProtectionNumbers.parse("7T"));
        // 9e is 9×10^18, still under Long.MAX_VALUE of about 9.22×10^18; 10e in the next test is
        // 10^19 and past it.
        assertEquals(OptionalLong.of(9_000_000_000_000_000_000L), ProtectionNumbers.parse("9e"));
    }

    @Test
    void badThresholdIsRefused() {
        for (String text : new String[] {null, "", "-5", "+5", "1.5", "1kk", "k", "12x", " 12", "12345678901234567890"}) {
            assertEquals(OptionalLong.empty(), ProtectionNumbers.parse(text), String.valueOf(text));
        }
        // Past a long, either from the digits or through the suffix.
        assertEquals(OptionalLong.empty(), ProtectionNumbers.parse("9999999999999999999"));
        assertEquals(OptionalLong.empty(), ProtectionNumbers.parse("10e"));
    }

    @Test
    void addSaturates() {
        assertEquals(7, ProtectionNumbers.add(3, 4));
        assertEquals(Long.MAX_VALUE, ProtectionNumbers.add(Long.MAX_VALUE - 1, 2));
    }
}
