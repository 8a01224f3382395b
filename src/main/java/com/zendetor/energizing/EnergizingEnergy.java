/*
 * Keeps an AE buffer whose capacity comes from a supplier read on every call, so the capacity can
 * drop below the stored amount. getAECurrentPower reports the smaller of the two, and clamp()
 * trims the stored value and runs the change callback. Modulating inject and extract clamp first
 * so they act on the trimmed value. Simulations only read the reported value.
 */
package com.zendetor.energizing;

import appeng.api.config.AccessRestriction;
import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;
import appeng.api.networking.energy.IAEPowerStorage;

import java.util.function.DoubleSupplier;

/** AE2 buffer bounded by a capacity that is read at runtime. */
public final class EnergizingEnergy implements IAEPowerStorage {
    private double stored;
    /**
     * Non-finite or negative results are read as 0 by getAEMaxPower.
     */
    private final DoubleSupplier capacity;
    private final Runnable changed;

    public EnergizingEnergy(DoubleSupplier capacity, Runnable changed) {
        this.capacity = capacity;
        this.changed = changed;
    }

    /**
     * With 5000 stored and the capacity dropping to 3000, stored becomes 3000 and the callback
     * runs; no callback fires when the value is already in range.
     */
    public void clamp() {
        double bounded = Math.min(stored, getAEMaxPower());
        if (bounded != stored) {
            stored = bounded;
            changed.run();
        }
    }

    public void load(double value) {
        // NaN, infinities and negatives load as 0, then the result is trimmed to the current
        // capacity.
        stored = Double.isFinite(value) ? Math.max(0, value) : 0;
        clamp();
    }

    @Override
    public double injectAEPower(double amount, Actionable mode) {
        if (!Double.isFinite(amount) || amount <= 0) return amount;
        if (mode == Actionable.MODULATE) clamp();
        // The max(0, …) keeps accepted non-negative; when full, nothing is accepted and the whole
        // amount is returned.
        double accepted = Math.min(amount, Math.max(0, getAEMaxPower() - getAECurrentPower()));
        if (mode == Actionable.MODULATE && accepted > 0) {
            stored += accepted;
            changed.run();
        }
        return amount - accepted;
    }

    @Override
    public double extractAEPower(double amount, Actionable mode, PowerMultiplier power) {
        if (!Double.isFinite(amount) || amount <= 0 || power == null) return 0;
        double requested = power.multiply(amount);
        // A product that overflows to infinity or is not positive takes nothing.
        if (!Double.isFinite(requested) || requested <= 0) return 0;
        if (mode == Actionable.MODULATE) clamp();
        double taken = Math.min(getAECurrentPower(), requested);
        if (mode == Actionable.MODULATE && taken > 0) {
            stored -= taken;
            changed.run();
        }
        // Converts the taken amount back into the caller's units.
        return power.divide(taken);
    }

    @Override public double getAECurrentPower() { return Math.min(stored, getAEMaxPower()); }

    @Override public double getAEMaxPower() {
        double value = capacity.getAsDouble();
        return Double.isFinite(value) ? Math.max(0, value) : 0;
    }

    @Override public boolean isAEPublicPowerStorage() { return false; }
    @Override public AccessRestriction getPowerFlow() { return AccessRestriction.WRITE; }
}
