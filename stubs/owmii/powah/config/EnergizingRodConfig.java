// Stand-in for Powah's energizing rod config: buffer capacity and transfer rate per tier.
package owmii.powah.config;

import java.util.EnumMap;
import java.util.Map;

import owmii.powah.block.Tier;

public final class EnergizingRodConfig {
    /** Each tier holds and moves four times what the one below does; creative is unbounded. */
    public final Map<Tier, Long> capacity = new EnumMap<>(Tier.class);
    public final Map<Tier, Long> transfer = new EnumMap<>(Tier.class);

    /**
     * Fixed figures are computed here, whereas Powah reads these from its config file.
     */
    EnergizingRodConfig() {
        long cap = 10_000L;
        long rate = 100L;
        for (Tier tier : Tier.values()) {
            boolean creative = tier == Tier.CREATIVE;
            capacity.put(tier, creative ? Long.MAX_VALUE : cap);
            transfer.put(tier, creative ? Long.MAX_VALUE : rate);
            cap *= 4;
            rate *= 4;
        }
    }

    public long getCapacity(Tier tier) {
        return capacity.getOrDefault(tier, 0L);
    }

    public long getTransfer(Tier tier) {
        return transfer.getOrDefault(tier, 0L);
    }
}
