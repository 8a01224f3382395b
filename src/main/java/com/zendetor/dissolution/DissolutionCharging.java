/*
 * Fills an AE power buffer from a FactoryEnergy.Source in two steps: first it draws FE converted
 * at the source's AE-per-FE ratio, then it tops up any room still left by drawing AE directly.
 */
package com.zendetor.dissolution;

import appeng.api.config.Actionable;
import appeng.api.networking.energy.IAEPowerStorage;

import com.zendetor.factory.FactoryEnergy;

public final class DissolutionCharging {

	public static void charge(
			final IAEPowerStorage buffer,
			final FactoryEnergy.Source source) {
		double room = buffer.getAEMaxPower() - buffer.getAECurrentPower();
		if (!Double.isFinite(room) || room <= 0) {
			return;
		}
		final double ratio = source.aePerFe();
		if (Double.isFinite(ratio) && ratio > 0) {
			// Flooring keeps the converted FE within the room; for example, room 100 at ratio 0.3
			// requests 333 FE, which is 99.9 AE.
			final long requested = (long) Math.floor(room / ratio);
			if (requested > 0) {
				// The clamp keeps the injected energy between zero and the request, whatever the
				// source reports.
				final long accepted = Math.clamp(source.fe(requested, false), 0, requested);
				if (accepted > 0) {
					buffer.injectAEPower(accepted * ratio, Actionable.MODULATE);
				}
			}
		}
		// Room is read again because the FE injection above may have filled part of it.
		room = buffer.getAEMaxPower() - buffer.getAECurrentPower();
		if (room <= 0) {
			return;
		}
		final double injected = source.ae(room, false);
		if (!Double.isFinite(injected) || injected <= 0) {
			return;
		}
		buffer.injectAEPower(Math.min(injected, room), Actionable.MODULATE);
	}

	private DissolutionCharging() {
	}
}
