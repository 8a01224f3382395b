// Stand-in for AE2's IEnergySource: something AE power can be drawn from.
package appeng.api.networking.energy;

import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;

public interface IEnergySource {
    /** Returns the amount drawn (or that would be drawn), in the caller's units before the multiplier. */
    double extractAEPower(double amount, Actionable mode, PowerMultiplier usePowerMultiplier);
}
