// Stand-in for AE2's PowerUnit: AE and FE, with AE2's rate of 2 FE per AE.
package appeng.api.config;

public enum PowerUnit {
    AE(1.0),
    FE(0.5);

    /** Value of one unit in AE. */
    private final double aeValue;

    PowerUnit(double aeValue) {
        this.aeValue = aeValue;
    }

    public double convertTo(PowerUnit target, double value) {
        return value * aeValue / target.aeValue;
    }
}
