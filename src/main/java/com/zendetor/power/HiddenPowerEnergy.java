/*
 * Keeps a bounded energy buffer plus a fractional credit left over from buying whole units from an
 * integer source. The supplied callback runs after every real change to either value. A Draw
 * spends the credit first, buys units for the rest, and writes the new credit back only in
 * MODULATE mode.
 */
package com.zendetor.power;

import appeng.api.config.Actionable;

import java.util.function.LongUnaryOperator;

public final class HiddenPowerEnergy {
    public static final double CAPACITY = 64_000_000D;

    private final Runnable changed;
    private double stored;
    private double remainder;

    public HiddenPowerEnergy(Runnable changed) {
        this.changed = changed;
    }

    public double stored() {
        return stored;
    }

    public double remainder() {
        return remainder;
    }

    /**
     * Non-finite input resets to zero, stored is clamped to [0, CAPACITY] and only positive credit
     * is kept. The callback does not run here.
     */
    public void load(double value, double credit) {
        stored = Double.isFinite(value) ? Math.clamp(value, 0, CAPACITY) : 0;
        remainder = Double.isFinite(credit) && credit > 0 ? credit : 0;
    }

    /**
     * Returns the part that did not fit. Invalid input is handed back whole.
     */
    public double insert(double amount, Actionable mode) {
        if (!Double.isFinite(amount) || amount <= 0)
            return amount;
        double accepted = Math.min(amount, CAPACITY - stored);
        if (mode == Actionable.MODULATE && accepted > 0) {
            stored += accepted;
            changed.run();
        }
        return amount - accepted;
    }

    public double extract(double amount, Actionable mode) {
        if (!Double.isFinite(amount) || amount <= 0)
            return 0;
        double taken = Math.min(amount, stored);
        if (mode == Actionable.MODULATE && taken > 0) {
            stored -= taken;
            changed.run();
        }
        return taken;
    }

    public Draw draw(Actionable mode, double aePerFe) {
        return new Draw(mode, aePerFe);
    }

    public final class Draw {
        private final Actionable mode;
        private final double ratio;
        /**
         * Copies the outer remainder. In SIMULATE mode only this copy changes, so later takes on
         * the same Draw still see earlier simulated use.
         */
        private double credit = remainder;

        private Draw(Actionable mode, double ratio) {
            this.mode = mode;
            this.ratio = ratio;
        }

        public double take(double requested, LongUnaryOperator source) {
            if (!Double.isFinite(requested) || requested <= 0 || !Double.isFinite(ratio) || ratio <= 0)
                return 0;
            double fromCredit = Math.min(requested, credit);
            credit -= fromCredit;
            double missing = requested - fromCredit;
            // Rounds up to whole units. Example with ratio 0.5, credit 0.2 and a request of 3: 0.2
            // comes from credit and 2.8 is missing. ceil(5.6) = 6 units are asked for, paying 3.0;
            // 2.8 is used, 0.2 stays as credit, and the call returns 3.0.
            long count = missing > 0 ? (long) Math.min(Long.MAX_VALUE, Math.ceil(missing / ratio)) : 0L;
            // Clamps the source's reply to the count asked for, so a negative or oversized reply
            // cannot overpay.
            long received = count > 0 ? Math.clamp(source.applyAsLong(count), 0L, count) : 0L;
            double paid = received * ratio;
            double used = Math.min(missing, paid);
            credit += paid - used;
            if (mode == Actionable.MODULATE && remainder != credit) {
                remainder = credit;
                changed.run();
            }
            return fromCredit + used;
        }
    }
}
