/*
 * Holds one double of AE energy, kept between zero and CAPACITY. The change callback runs only
 * when a modulated transfer moves a positive amount, and simulated calls compute the same result
 * without touching stored.
 */
package com.zendetor;

import appeng.api.config.AccessRestriction;
import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;
import appeng.api.networking.energy.IAEPowerStorage;

/**
 * Bounded infusion energy buffer in AE units.
 */
public final class InfusionEnergyStorage implements IAEPowerStorage {
    public static final double CAPACITY = 8_000.0;

    private final Runnable onChanged;
    private double stored;

    public InfusionEnergyStorage(Runnable onChanged) {
        this.onChanged = onChanged;
    }

    public void load(double amount) {
        // NaN becomes zero, and other values are clamped. For example, 9000 loads as 8000 and -5
        // loads as 0.
        stored = Double.isNaN(amount) ? 0.0 : Math.clamp(amount, 0.0, CAPACITY);
    }

    @Override
    public double injectAEPower(double amount, Actionable mode) {
        if (!Double.isFinite(amount) || amount <= 0.0) {
            return amount;
        }
        // Returns the part that did not fit. With 7500 stored, injecting 1000 accepts 500 and
        // returns 500.
        var accepted = Math.min(amount, CAPACITY - stored);
        if (mode == Actionable.MODULATE && accepted > 0.0) {
            stored += accepted;
            onChanged.run();
        }
        return amount - accepted;
    }

    @Override
    public double extractAEPower(double amount, Actionable mode, PowerMultiplier powerMultiplier) {
        if (!Double.isFinite(amount) || amount <= 0.0) {
            return 0.0;
        }
        // The multiplier converts the request into stored units, the result is capped by stored,
        // and the amount is then converted back. With PowerMultiplier.ONE and 300 stored, a
        // request for 500 returns 300.
        var extracted = Math.min(powerMultiplier.multiply(amount), stored);
        if (mode == Actionable.MODULATE && extracted > 0.0) {
            stored -= extracted;
            onChanged.run();
        }
        return powerMultiplier.divide(extracted);
    }

    @Override
    public double getAEMaxPower() {
        return CAPACITY;
    }

    @Override
    public double getAECurrentPower() {
        return stored;
    }

    @Override
    public boolean isAEPublicPowerStorage() {
        return false;
    }

    @Override
    public AccessRestriction getPowerFlow() {
        return AccessRestriction.READ_WRITE;
    }
}
