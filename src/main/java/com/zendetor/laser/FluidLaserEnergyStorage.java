/*
 * AE2 power buffer for the fluid laser holding up to 256,000 AE. Injection and extraction clamp
 * against that capacity and run the owner's callback after each real change, while load restores a
 * saved level without running it.
 */
package com.zendetor.laser;

import appeng.api.config.AccessRestriction;
import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;
import appeng.api.networking.energy.IAEPowerStorage;

import java.util.Objects;

public final class FluidLaserEnergyStorage implements IAEPowerStorage {
    public static final double CAPACITY = 256_000;

    /**
     * Run after every MODULATE inject or extract that moves a positive amount.
     */
    private final Runnable onChanged;
    private double stored;

    public FluidLaserEnergyStorage(Runnable onChanged) {
        this.onChanged = Objects.requireNonNull(onChanged);
    }

    public void load(double amount) {
        // NaN becomes 0 and other values are clamped into 0..CAPACITY; the callback is not run.
        this.stored = Double.isNaN(amount) ? 0 : Math.clamp(amount, 0.0, CAPACITY);
    }

    @Override
    public double injectAEPower(double amount, Actionable mode) {
        // Infinite, NaN, zero or negative offers are handed back whole as not accepted.
        if (!Double.isFinite(amount) || amount <= 0.0) {
            return amount;
        }
        // Accepts only what fits: with 250,000 stored, offering 10,000 accepts 6,000 and returns
        // 4,000 as leftover; SIMULATE reports the same leftover without storing.
        double accepted = Math.min(amount, CAPACITY - stored);
        if (mode == Actionable.MODULATE && accepted > 0.0) {
            stored += accepted;
            onChanged.run();
        }
        return amount - accepted;
    }

    @Override
    public double extractAEPower(double amount, Actionable mode, PowerMultiplier multiplier) {
        // Returns 0 unless both the amount and the multiplier's factor are finite and positive.
        if (!Double.isFinite(amount) || amount <= 0.0 || multiplier == null
                || !Double.isFinite(multiplier.multiply(1.0)) || multiplier.multiply(1.0) <= 0.0) {
            return 0.0;
        }
        // The request is scaled by the multiplier, capped at what is stored, and the used amount
        // scaled back to the caller's units by divide.
        double used = Math.min(multiplier.multiply(amount), stored);
        if (mode == Actionable.MODULATE && used > 0.0) {
            stored -= used;
            onChanged.run();
        }
        return multiplier.divide(used);
    }

    @Override
    public double getAECurrentPower() {
        return stored;
    }

    @Override
    public double getAEMaxPower() {
        return CAPACITY;
    }

    @Override
    public boolean isAEPublicPowerStorage() {
        // Reported to AE2 as non-public storage.
        return false;
    }

    @Override
    public AccessRestriction getPowerFlow() {
        return AccessRestriction.READ_WRITE;
    }
}
