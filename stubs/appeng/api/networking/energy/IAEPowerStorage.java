// Stand-in for AE2's IAEPowerStorage: an AE power buffer; public ones are shared with their grid.
package appeng.api.networking.energy;

import appeng.api.config.AccessRestriction;
import appeng.api.config.Actionable;

public interface IAEPowerStorage extends IEnergySource {
    /** Returns what did not fit. */
    double injectAEPower(double amount, Actionable mode);

    double getAEMaxPower();

    double getAECurrentPower();

    /** Whether the grid may use this buffer as part of its own storage. */
    boolean isAEPublicPowerStorage();

    AccessRestriction getPowerFlow();

    /** Higher priorities are filled first and emptied last. */
    default int getPriority() {
        return 0;
    }
}
