/*
 * Turns capped card counts into a parallel limit and a recipe duration: a base of 8 and 160 ticks,
 * then linear steps per card.
 */
package com.zendetor;

public final class ReactorUpgradeMath {
    private ReactorUpgradeMath() {
    }

    public static Metrics calculate(int speedCards, int overloadCards) {
        speedCards = Math.clamp(speedCards, 0, 4);
        overloadCards = Math.clamp(overloadCards, 0, 4);
        // For example, 2 speed cards and 1 overload card give 392 parallel and 120 ticks; the
        // maximum of 4 each gives 1288 parallel and 40 ticks.
        int parallel = 8 + speedCards * 64 + overloadCards * 256;
        int ticks = 160 - speedCards * 10 - overloadCards * 20;
        return new Metrics(parallel, ticks);
    }

    public record Metrics(int parallel, int durationTicks) {
    }
}
