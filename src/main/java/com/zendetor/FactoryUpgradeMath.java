/*
 * Turns card counts into a parallel limit, starting at 8, and a duration in ticks, starting at 160
 * and never below 1.
 */
package com.zendetor;

public final class FactoryUpgradeMath {
    public record Metrics(int parallel, int durationTicks) {
    }
    private FactoryUpgradeMath() {
    }
    public static Metrics calculate(int aeSpeed, int overload, int mekanismSpeed, int mekanismStack) {
        int reduction = aeSpeed * 10 + overload * 20 + mekanismSpeed * 2;
        int parallel = 8 + aeSpeed * 64 + overload * 256 + mekanismSpeed * 128;
        return new Metrics(parallel, Math.max(1, 160 - reduction));
    }
}
