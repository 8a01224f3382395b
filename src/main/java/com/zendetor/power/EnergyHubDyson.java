/*
 * Tracks a Dyson swarm of beams and sails whose output is capped by limits. The limits are read
 * from the optional Dyson Cube Project config when that mod is loaded, or from the defaults
 * otherwise. A launch is paid for a number of ticks and batches; `advance` counts the ticks down
 * and adds all the batches on the last tick. `save` and `load` keep the counts in NBT for
 * `EnergyHubData`.
 */
package com.zendetor.power;

import java.lang.reflect.Field;

import net.minecraft.nbt.CompoundTag;
import net.neoforged.fml.ModList;

/** Dyson swarm state: beams, sails and paid, timed launch batches. */
public final class EnergyHubDyson {
    public static final int EJECTORS = 2;
    public static final int RECEIVERS = 20;
    private static final int SAILS_PER_BATCH = 32;
    private static final int BEAMS_PER_BATCH = 4;
    /**
     * The defaults are 50,000,000 max sails, 6 sails per beam, 20 power per sail and a receiver
     * rate of 50,000,000.
     */
    private static final Limits DEFAULTS = new Limits(50_000_000L, 6L, 20L, 50_000_000L);

    private long beams;
    private long sails;
    private int paidTicks;
    private int paidBatches;
    private int lastLaunchBatches;

    public record Limits(long maxSails, long sailsPerBeam, long powerPerSail, long receiverRate) {
        public long maxBeams() {
            // Rounds up: 50,000,000 sails at 6 per beam gives 8,333,334 beams.
            return Math.ceilDiv(maxSails, sailsPerBeam);
        }
    }

    public static Limits limits() {
        return ModList.get() != null && ModList.get().isLoaded("dysoncubeproject") ? NativeConfig.limits() : DEFAULTS;
    }

    /** Reads Dyson Cube Project's static config fields only when the optional mod is present. */
    private static final class NativeConfig {
        /**
         * Resolved once, when the class is first used; null if the config class or any of the four
         * fields cannot be found.
         */
        private static final Field[] FIELDS = fields();

        private static Field[] fields() {
            try {
                var owner = Class.forName("com.buuz135.dysoncubeproject.Config");
                return new Field[]{owner.getField("MAX_SOLAR_PANELS"), owner.getField("BEAM_TO_SOLAR_PANEL_RATIO"),
                        owner.getField("POWER_PER_SAIL"), owner.getField("RAY_RECEIVER_EXTRACT_POWER")};
            } catch (ReflectiveOperationException | LinkageError ignored) {
                return null;
            }
        }

        static Limits limits() {
            if (FIELDS != null)
                try {
                    // Raised to at least 1 so the divisions in `maxBeams` and `batchesToFinish`
                    // have a non-zero divisor; power per sail may be 0.
                    return new Limits(Math.max(1, FIELDS[0].getInt(null)), Math.max(1, FIELDS[1].getInt(null)),
                            Math.max(0, FIELDS[2].getInt(null)), Math.max(1, FIELDS[3].getInt(null)));
                } catch (IllegalAccessException ignored) {
                }
            return DEFAULTS;
        }
    }

    public boolean full(Limits limits) {
        return sails >= limits.maxSails();
    }

    public boolean launching() {
        return paidTicks > 0;
    }

    public int lastLaunchBatches() {
        return lastLaunchBatches;
    }

    public long sails(Limits limits) {
        return Math.min(sails, limits.maxSails());
    }

    public long output(Limits limits) {
        // Only sails carried by beams produce power. With the defaults, 10 beams and 100 sails
        // support 60 sails, giving 1,200, capped at 20 receivers times the receiver rate.
        long supported = Math.min(sails(limits), Math.min(beams, limits.maxBeams()) * limits.sailsPerBeam());
        return Math.min(supported * limits.powerPerSail(), (long) RECEIVERS * limits.receiverRate());
    }

    public int batchesToFinish(Limits limits) {
        // From empty with the defaults, sails need 1,562,500 batches and beams need 2,083,334, so
        // the larger figure is returned.
        if (full(limits)) return 0;
        // Enough batches to reach both the sail and the beam maximum.
        return (int) Math.max(Math.ceilDiv(limits.maxSails() - sails, SAILS_PER_BATCH),
                Math.ceilDiv(Math.max(0L, limits.maxBeams() - beams), BEAMS_PER_BATCH));
    }

    public void begin(int ticks) {
        begin(ticks, 1);
    }

    /**
     * Replaces any launch already in progress; `lastLaunchBatches` keeps the batch count for
     * display after the launch ends.
     */
    public void begin(int ticks, int batches) {
        paidTicks = ticks;
        lastLaunchBatches = batches;
        paidBatches = batches;
    }

    public void advance(Limits limits) {
        if (paidTicks == 0) return;
        if (--paidTicks != 0) return;
        // The first batch can add only as many sails as its beams carry; later batches add 32
        // each, and the final total is capped by beams times sails per beam. With the defaults, 3
        // batches from empty give 12 beams, a first batch of 24 sails, a limit of 24+64=88 and a
        // final 72 sails.
        long firstBeams = Math.min(limits.maxBeams(), beams + BEAMS_PER_BATCH);
        long firstSails = Math.min(Math.min(limits.maxSails(), firstBeams * limits.sailsPerBeam()),
                sails + SAILS_PER_BATCH);
        beams = Math.min(limits.maxBeams(), beams + (long) BEAMS_PER_BATCH * paidBatches);
        sails = Math.min(Math.min(limits.maxSails(), beams * limits.sailsPerBeam()),
                firstSails + (long) SAILS_PER_BATCH * (paidBatches - 1));
        paidBatches = 0;
    }

    public CompoundTag save() {
        var tag = new CompoundTag();
        tag.putLong("Beams", beams);
        tag.putLong("Sails", sails);
        tag.putInt("PaidTicks", paidTicks);
        // Batches are written only during a launch; when idle, `load` rebuilds them as 0.
        if (paidTicks > 0) tag.putInt("PaidBatches", paidBatches);
        return tag;
    }

    public void load(CompoundTag tag) {
        // Counts are clamped to the int range and ticks to 0 through 160. A running launch keeps
        // at least one batch, and `lastLaunchBatches` restarts from the loaded batch count.
        beams = Math.clamp(tag.getLong("Beams"), 0, Integer.MAX_VALUE);
        sails = Math.clamp(tag.getLong("Sails"), 0, Integer.MAX_VALUE);
        paidTicks = Math.clamp(tag.getInt("PaidTicks"), 0, 160);
        paidBatches = paidTicks == 0 ? 0 : Math.max(1, tag.getInt("PaidBatches"));
        lastLaunchBatches = paidBatches;
    }
}
