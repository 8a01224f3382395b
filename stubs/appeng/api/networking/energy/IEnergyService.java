// Stand-in for AE2's IEnergyService: a grid's energy: its buffer plus the public power storages on it.
package appeng.api.networking.energy;

import appeng.api.config.Actionable;
import appeng.api.networking.IGridService;

public interface IEnergyService extends IGridService, IEnergySource {
    /** Puts power into the grid; returns what could not be stored. */
    double injectPower(double amount, Actionable mode);

    double getStoredPower();

    double getMaxStoredPower();

    boolean isNetworkPowered();
}
