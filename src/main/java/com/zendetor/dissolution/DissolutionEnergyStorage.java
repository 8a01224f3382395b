/*
 * An AE power store with a fixed capacity (256,000 by default) that runs a change callback
 * whenever a modulating insert or extract actually moves energy. Simulated calls only report what
 * would happen and leave the stored amount alone.
 */
package com.zendetor.dissolution;

import appeng.api.config.AccessRestriction;
import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;
import appeng.api.networking.energy.IAEPowerStorage;

import java.util.Objects;

public final class DissolutionEnergyStorage implements IAEPowerStorage {

	public static final double CAPACITY = 256_000.0;

	private final Runnable onChanged;
	private final double capacity;
	private double stored;

	public DissolutionEnergyStorage(final Runnable onChanged) {
		this(onChanged, CAPACITY);
	}

	public DissolutionEnergyStorage(final Runnable onChanged, final double capacity) {
		this.capacity = capacity;
		this.onChanged = Objects.requireNonNull(onChanged);
	}

	public void load(final double amount) {
		// Used to restore a saved amount: NaN becomes 0 and anything else is clamped to the range
		// from 0 to capacity, and the change callback is not run.
		this.stored = Double.isNaN(amount) ? 0 : Math.clamp(amount, 0, this.capacity);
	}

	@Override
	public double injectAEPower(final double amount, final Actionable mode) {
		if (!Double.isFinite(amount) || amount <= 0) {
			// A non-finite or non-positive amount is handed back whole, as if none of it were
			// accepted.
			return amount;
		}
		final double accepted = Math.min(amount, this.capacity - this.stored);
		if (mode == Actionable.MODULATE && accepted > 0) {
			this.stored += accepted;
			this.onChanged.run();
		}
		// Returns the part that did not fit; for example, with 255,000 stored, injecting 3,000
		// accepts 1,000 and returns 2,000.
		return amount - accepted;
	}

	@Override
	public double extractAEPower(
			final double amount,
			final Actionable mode,
			final PowerMultiplier multiplier) {
		if (!Double.isFinite(amount) || amount <= 0 || multiplier == null) {
			return 0;
		}
		// Rejects multipliers that scale 1 to zero, a negative or a non-finite value, so the
		// divide at the end cannot blow up or flip sign.
		final double multiplierForOne = multiplier.multiply(1.0);
		if (!Double.isFinite(multiplierForOne) || multiplierForOne <= 0) {
			return 0;
		}
		final double requested = multiplier.multiply(amount);
		final double extracted = Math.min(requested, this.stored);
		if (mode == Actionable.MODULATE && extracted > 0) {
			this.stored -= extracted;
			this.onChanged.run();
		}
		// The amount extracted in internal units is converted back into the caller's units through
		// the same multiplier.
		return multiplier.divide(extracted);
	}

	@Override
	public double getAECurrentPower() {
		return this.stored;
	}

	@Override
	public double getAEMaxPower() {
		return this.capacity;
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
