// Stand-in for AE2's TickRates: the minimum and maximum tick intervals of AE2's ticking machines.
package appeng.core.settings;

public enum TickRates {
    Inscriber(1, 20);

    private final int min;
    private final int max;

    TickRates(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }
}
