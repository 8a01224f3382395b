/*
 * Decides whether a factory tier upgrade may go ahead and which block swaps it needs, then applies
 * a list of swaps all-or-nothing. plan checks formation, the busy flag, the held count and the
 * previous tier's payment bit in that order, returning the first failing Result with an empty
 * change list. Only after those checks does it walk the structure cells and collect a Change for
 * each machine ranked below the target. commit applies replacements in list order, runs a settle
 * check, and on any failure restores every attempted replacement in reverse.
 */
package com.zendetor.factory;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

/**
 * Pure validation policy for the all-machine tier upgrade, plus an all-or-nothing
 * commit that restores applied replacements when a later step fails.
 */
public final class FactoryTierUpgradePlan {
    private FactoryTierUpgradePlan() {
    }

    /**
     * Outcome codes; plan itself yields SUCCESS, NOT_FORMED, BUSY, COUNT, PREREQUISITE or
     * NO_TARGET, and every non-SUCCESS plan carries an empty change list.
     */
    public enum Result {
        SUCCESS,
        NOT_FORMED,
        BUSY,
        COUNT,
        PREREQUISITE,
        NO_TARGET,
        FAILED,
        ACCESS,
    }

    /**
     * One block swap: the block read at pos while planning, and the tier block it should become.
     */
    public record Change(BlockPos pos, ResourceLocation before, ResourceLocation after) {
    }

    public record Plan(Result result, List<Change> changes) {
    }

    public static Plan plan(FactoryStructure.View view, FactoryFormation formation,
            FactoryMachineTiers.Tier target, int held, boolean busy,
            Predicate<ResourceLocation> exists, int paidTiers) {
        if (formation == null || !FactoryStructure.definition().matches(view, formation)) {
            return new Plan(Result.NOT_FORMED, List.of());
        }
        if (busy) {
            return new Plan(Result.BUSY, List.of());
        }
        if (held < target.cost()) {
            return new Plan(Result.COUNT, List.of());
        }
        // For COSMIC and later targets the tier just below must already be paid: a target with
        // ordinal n tests the paymentBit of values()[n - 1].
        if (target.ordinal() >= FactoryMachineTiers.Tier.COSMIC.ordinal()
                && (paidTiers & FactoryMachineTiers.Tier.values()[target.ordinal() - 1].paymentBit()) == 0) {
            return new Plan(Result.PREREQUISITE, List.of());
        }

        List<Change> changes = new ArrayList<>();
        boolean supported = false;
        for (FactoryStructure.Cell cell : FactoryStructure.definition().cells()) {
            ResourceLocation to = FactoryMachineTiers.target(cell.block(), target);
            // Cells with no mapped block for this tier, or whose mapped id fails exists, are
            // skipped and do not count toward supported.
            if (to == null || !exists.test(to)) {
                continue;
            }
            supported = true;
            BlockPos pos = formation.position(cell.offset());
            ResourceLocation actual = view.block(pos);
            int rank = FactoryMachineTiers.rank(cell.block(), actual);
            // Machines already at or above the target rank need no change, so a partly upgraded
            // structure can still be finished.
            if (rank >= target.ordinal()) {
                continue;
            }
            if (!target.allows(rank)) {
                // The target tier cannot be reached from this machine's current rank.
                return new Plan(Result.PREREQUISITE, List.of());
            }
            // before holds the block actually read from the view, not the cell's nominal block.
            changes.add(new Change(pos, actual, to));
        }
        boolean needsPayment = (paidTiers & target.paymentBit()) == 0;
        // NO_TARGET when no cell maps to an existing block, or when nothing needs swapping and the
        // tier is already paid; an unpaid tier succeeds even with zero changes.
        if (!supported || (changes.isEmpty() && !needsPayment)) {
            return new Plan(Result.NO_TARGET, List.of());
        }
        // List.copyOf makes the returned change list unmodifiable.
        return new Plan(Result.SUCCESS, List.copyOf(changes));
    }

    /**
     * restore runs for every replacement whose apply was called, including one that returned false
     * or threw, so it must cope with a partial or absent apply.
     */
    public interface Replacement {
        boolean apply();

        void restore();
    }

    public static boolean commit(List<? extends Replacement> replacements) {
        return commit(replacements, () -> true);
    }

    public static boolean commit(List<? extends Replacement> replacements, BooleanSupplier settle) {
        // Counted before apply runs, so the replacement that fails is also restored.
        int attempted = 0;
        try {
            for (Replacement replacement : replacements) {
                attempted++;
                if (!replacement.apply()) {
                    throw new IllegalStateException("Factory machine replacement failed");
                }
            }
            // Settlement runs only after every apply succeeds; if three applies succeed and settle
            // returns false, indexes 2, 1 and 0 are restored and false is returned.
            if (!settle.getAsBoolean()) {
                throw new IllegalStateException("Factory installer settlement failed");
            }
            return true;
        } catch (RuntimeException failure) {
            RuntimeException rollback = null;
            for (int i = attempted - 1; i >= 0; i--) {
                try {
                    replacements.get(i).restore();
                } catch (RuntimeException exception) {
                    // Rollback continues past a failing restore; the first exception becomes the
                    // cause and later ones are attached as suppressed.
                    if (rollback == null) {
                        rollback = exception;
                    } else {
                        rollback.addSuppressed(exception);
                    }
                }
            }
            if (rollback != null) {
                // A failed restore turns the result into an exception instead of false.
                throw new IllegalStateException("Could not restore factory upgrade", rollback);
            }
            return false;
        }
    }
}
