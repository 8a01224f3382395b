/*
 * Implements AE power storage as a single double kept between zero and CAPACITY. The dirty
 * callback runs only when a MODULATE call changes the amount, and simulated calls compute the same
 * result without storing it. The storage is marked non-public.
 */
package com.zendetor.fusion;

import appeng.api.config.AccessRestriction;
import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;
import appeng.api.networking.energy.IAEPowerStorage;

/** 256 million AE energy buffer. */
public final class CoreEnergyStorage implements IAEPowerStorage {
    public static final double CAPACITY = 256_000_000D;
    private final Runnable dirty;
    private double stored;

    public CoreEnergyStorage(Runnable dirty) { this.dirty = dirty; }

    public void load(double value) {
        // NaN loads as empty; infinities and out-of-range values are clamped to the bounds.
        stored = Double.isNaN(value) ? 0D : Math.clamp(value, 0D, CAPACITY);
    }

    @Override public double injectAEPower(double desired, Actionable action) {
        // Non-finite or non-positive amounts are refused and returned in full as the remainder.
        if (!Double.isFinite(desired) || desired <= 0D) return desired;
        double accepted = Math.min(desired, CAPACITY - stored);
        if (action == Actionable.MODULATE && accepted > 0D) { stored += accepted; dirty.run(); }
        return desired - accepted;
    }

    @Override public double extractAEPower(double desired, Actionable action, PowerMultiplier multiplier) {
        if (!Double.isFinite(desired) || desired <= 0D) return 0D;
        // The multiplier scales the request before it is drawn from the buffer, and the amount
        // delivered is divided back before it is returned.
        double requested = multiplier.multiply(desired);
        double delivered = Math.min(requested, stored);
        if (action == Actionable.MODULATE && delivered > 0D) { stored -= delivered; dirty.run(); }
        return multiplier.divide(delivered);
    }

    @Override public double getAECurrentPower() { return stored; }
    @Override public double getAEMaxPower() { return CAPACITY; }
    @Override public boolean isAEPublicPowerStorage() { return false; }
    @Override public AccessRestriction getPowerFlow() { return AccessRestriction.READ_WRITE; }
}
