// Stand-in for AE2's PowerMultiplier: scales energy amounts (both factors are 1 here).
package appeng.api.config;

public enum PowerMultiplier {
    ONE(1.0),
    /**
     * CONFIG is fixed at 1.0 here, while in AE2 it follows the configured power usage multiplier.
     */
    CONFIG(1.0);

    public final double multiplier;

    PowerMultiplier(double multiplier) {
        this.multiplier = multiplier;
    }

    public double multiply(double value) {
        return value * multiplier;
    }

    public double divide(double value) {
        return value / multiplier;
    }
}
