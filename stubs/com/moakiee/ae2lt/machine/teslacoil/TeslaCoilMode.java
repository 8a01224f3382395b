// Stand-in for AE2 Lightning Tech's TeslaCoilMode: what one Tesla coil run takes and which lightning it makes.
package com.moakiee.ae2lt.machine.teslacoil;

import com.moakiee.ae2lt.me.key.LightningKey;

import appeng.api.stacks.AEKey;

import java.util.Locale;

public enum TeslaCoilMode {
    /** Overload crystal dust and energy make high voltage lightning. */
    HIGH_VOLTAGE(1, 0, 200_000L, LightningKey.Tier.HIGH_VOLTAGE),
    /** High voltage lightning and energy make extreme high voltage lightning. */
    EXTREME_HIGH_VOLTAGE(0, 8, 1_600_000L, LightningKey.Tier.EXTREME_HIGH_VOLTAGE);

    private final int requiredDust;
    private final long requiredHighVoltage;
    private final long totalEnergy;
    private final LightningKey.Tier output;

    TeslaCoilMode(int requiredDust, long requiredHighVoltage, long totalEnergy, LightningKey.Tier output) {
        this.requiredDust = requiredDust;
        this.requiredHighVoltage = requiredHighVoltage;
        this.totalEnergy = totalEnergy;
        this.output = output;
    }

    /** Null for an unknown name. */
    public static TeslaCoilMode fromName(String name) {
        for (TeslaCoilMode mode : values()) if (mode.name().toLowerCase(Locale.ROOT).equals(name)) return mode;
        return null;
    }

    public int requiredDust() {
        return requiredDust;
    }

    public long requiredHighVoltage() {
        return requiredHighVoltage;
    }

    public long totalEnergy() {
        return totalEnergy;
    }

    public AEKey outputKey() {
        return LightningKey.of(output);
    }
}
