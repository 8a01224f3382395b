// Stand-in for Mekanism's GeneralConfig: SPS and energy conversion settings.
package mekanism.common.config;

import mekanism.common.config.value.CachedValue;

public final class GeneralConfig {
    /** Polonium (mB) consumed per mB of antimatter. */
    public final CachedValue<Long> spsInputPerAntimatter = new CachedValue<>(1_000L);
    /** Joules used per mB of polonium processed. */
    public final CachedValue<Long> spsEnergyPerInput = new CachedValue<>(1_000_000L);
    /** Joules per Forge Energy unit. */
    public final CachedValue<Double> forgeConversionRate = new CachedValue<>(2.5);

    GeneralConfig() {
    }
}
