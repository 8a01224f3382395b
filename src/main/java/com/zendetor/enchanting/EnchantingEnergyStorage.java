/*
 * Holds a bounded AE reserve for enchanting behind AE2's power-storage interface, so the network
 * can push energy in and the machine can draw it out. The stored value stays between 0 and
 * CAPACITY through load, inject and extract. Every committed change runs the supplied callback;
 * simulated calls leave state and callback untouched.
 */
package com.zendetor.enchanting;

import appeng.api.config.AccessRestriction;
import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;
import appeng.api.networking.energy.IAEPowerStorage;

import java.util.Objects;

/** Bounded internal AE reserve that is not exposed as public network storage. */
public final class EnchantingEnergyStorage implements IAEPowerStorage {
    public static final double CAPACITY = 256_000d;
    private final Runnable onChanged;
    private double stored;

    public EnchantingEnergyStorage(Runnable onChanged) { this.onChanged = Objects.requireNonNull(onChanged); }

    public void load(double value) {
        // Math.clamp would carry NaN through, so NaN is mapped to 0 first; infinities and
        // out-of-range values clamp to 0 or CAPACITY.
        stored = Double.isNaN(value) ? 0 : Math.clamp(value, 0, CAPACITY);
    }

    @Override
    public double injectAEPower(double amount, Actionable mode) {
        if (!Double.isFinite(amount) || amount <= 0) return amount;
        // Accepts only the free room, and the return value is the leftover: offering 5000 with
        // 2000 free accepts 2000 and returns 3000.
        double accepted = Math.min(amount, CAPACITY - stored);
        if (mode == Actionable.MODULATE && accepted > 0) { stored += accepted; onChanged.run(); }
        return amount - accepted;
    }

    @Override
    public double extractAEPower(double amount, Actionable mode, PowerMultiplier power) {
        if (!Double.isFinite(amount) || amount <= 0 || power == null) return 0;
        double ratio = power.multiply(1);
        if (!Double.isFinite(ratio) || ratio <= 0) return 0;
        // The request is scaled by the multiplier and capped by what is stored; divide converts
        // the amount taken back into the caller's units, which is identity for ONE.
        double taken = Math.min(power.multiply(amount), stored);
        if (mode == Actionable.MODULATE && taken > 0) { stored -= taken; onChanged.run(); }
        return power.divide(taken);
    }

    @Override public double getAECurrentPower() { return stored; }
    @Override public double getAEMaxPower() { return CAPACITY; }
    @Override public boolean isAEPublicPowerStorage() { return false; }
    @Override public AccessRestriction getPowerFlow() { return AccessRestriction.READ_WRITE; }
}
