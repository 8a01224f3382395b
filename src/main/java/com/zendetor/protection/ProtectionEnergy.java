/*
 * Keeps a small AE power buffer that an AE2 grid can inject into or extract from through
 * IAEPowerStorage, while pay takes a fixed amount from it each tick. Every change to the stored
 * amount made by pay, injectAEPower or extractAEPower calls the changed callback, so the owner can
 * react to it. load restores a saved value without calling it.
 */
package com.zendetor.protection;

import appeng.api.config.AccessRestriction;
import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;
import appeng.api.config.PowerUnit;
import appeng.api.networking.energy.IAEPowerStorage;

public final class ProtectionEnergy implements IAEPowerStorage {
	public static final int CAPACITY_FE = 8_000;
	public static final double COST_PER_TICK = 3.2;

	private final Runnable changed;
	private double stored;

	public ProtectionEnergy(Runnable changed) {
		this.changed = changed;
	}

	public void load(double value) {
		// Non-finite saved values such as NaN or infinity become 0. Other values are clamped into
		// the range from zero to the maximum.
		stored = Double.isFinite(value) ? Math.clamp(value, 0, getAEMaxPower()) : 0;
	}

	public boolean pay() {
		// The small epsilon absorbs floating-point rounding, so a balance a hair under 3.2 after
		// repeated arithmetic still pays.
		if (stored + 1.0E-9 < COST_PER_TICK)
			return false;
		stored = Math.max(0, stored - COST_PER_TICK);
		changed.run();
		return true;
	}

	@Override
	public double injectAEPower(double amount, Actionable mode) {
		if (!Double.isFinite(amount) || amount <= 0)
			return amount;
		// Only free space is accepted. With 10 free and 25 offered, 10 is accepted and 15 is
		// returned as leftover. SIMULATE computes the same result without storing it.
		var accepted = Math.min(amount, Math.max(0, getAEMaxPower() - stored));
		if (mode == Actionable.MODULATE && accepted > 0) {
			stored += accepted;
			changed.run();
		}
		return amount - accepted;
	}

	@Override
	public double extractAEPower(double amount, Actionable mode, PowerMultiplier multiplier) {
		if (!Double.isFinite(amount) || amount <= 0)
			return 0;
		// The request is scaled into stored units, capped by what is held, then divided back on
		// return so the caller gets its own units.
		var actual = Math.min(multiplier.multiply(amount), stored);
		if (mode == Actionable.MODULATE && actual > 0) {
			stored -= actual;
			changed.run();
		}
		return multiplier.divide(actual);
	}

	@Override
	public double getAECurrentPower() {
		return stored;
	}

	@Override
	public double getAEMaxPower() {
		return PowerUnit.FE.convertTo(PowerUnit.AE, CAPACITY_FE);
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
