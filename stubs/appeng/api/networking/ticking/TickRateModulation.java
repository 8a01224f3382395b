// Stand-in for AE2's TickRateModulation: how a ticking node wants its tick rate changed after a tick.
package appeng.api.networking.ticking;

public enum TickRateModulation {
    IDLE,
    SLOWER,
    SAME,
    FASTER,
    URGENT,
    SLEEP
}
