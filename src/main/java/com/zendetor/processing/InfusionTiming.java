/*
 * Sets the energy cost per craft and the craft time: 80 ticks minus 16 per speed card and 20 per
 * overload card, never below 1 (2 speed and 1 overload give 28).
 */
package com.zendetor.processing;

public final class InfusionTiming {
    public static final int BASE_TICKS = 80;
    public static final int AE_PER_CRAFT = 4_000;

    private InfusionTiming() {
    }

    public static int duration(int speedCards, int overloadCards) {
        return Math.max(1, BASE_TICKS - 16 * speedCards - 20 * overloadCards);
    }
}
