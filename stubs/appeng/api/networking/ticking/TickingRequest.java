// Stand-in for AE2's TickingRequest: the tick interval range and initial sleep state of a ticking node.
package appeng.api.networking.ticking;

import appeng.core.settings.TickRates;

public record TickingRequest(int minTickRate, int maxTickRate, boolean isSleeping, int initialTickRate) {
    public TickingRequest(int minTickRate, int maxTickRate, boolean isSleeping) {
        this(minTickRate, maxTickRate, isSleeping, minTickRate);
    }

    public TickingRequest(TickRates tickRates, boolean isSleeping) {
        this(tickRates.getMin(), tickRates.getMax(), isSleeping);
    }
}
