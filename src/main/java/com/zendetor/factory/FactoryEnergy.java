package com.zendetor.factory;

import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;
import appeng.api.config.PowerUnit;
import appeng.api.networking.IGrid;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;

import com.zendetor.integration.FactoryFluxEnergy;

import net.neoforged.fml.ModList;

/// Energy billing for Factory operations.
///
/// A shortfall is paid with FE stored in the ME network (available only with
/// AppFlux) first, converted at AE2's FE-to-AE rate, and the rest with AE
/// power from the grid's energy service.
public final class FactoryEnergy {

    /// Default cost of one operation, in AE.
    public static final double ROUND_COST = 8000.0;

    private FactoryEnergy() {
    }

    /// Energy sources for one cell.
    public interface Source {

        /// Extracts up to `fe` FE, simulating if asked.
        long fe(long fe, boolean simulate);

        /// Draws up to `ae` AE power, simulating if asked.
        double ae(double ae, boolean simulate);

        /// The AE units one FE is worth.
        double aePerFe();
    }

    /// The energy sources of one cell: the grid, and the cell's credential.
    public static Source source(IGrid grid, IActionSource action) {
        // The FE key is resolved once per Source. Without AppFlux, fe() always returns 0 and the
        // whole shortfall falls on AE power.
        AEKey fe = ModList.get().isLoaded("appflux") ? FactoryFluxEnergy.feKey() : null;
        return new Source() {
            @Override
            public long fe(long amount, boolean simulate) {
                return fe == null ? 0L : grid.getStorageService().getInventory().extract(
                        fe, amount, simulate ? Actionable.SIMULATE : Actionable.MODULATE, action);
            }

            @Override
            public double ae(double amount, boolean simulate) {
                return grid.getEnergyService().extractAEPower(
                        amount, simulate ? Actionable.SIMULATE : Actionable.MODULATE, PowerMultiplier.ONE);
            }

            @Override
            public double aePerFe() {
                return PowerUnit.FE.convertTo(PowerUnit.AE, 1.0D);
            }
        };
    }

    /// Whether [credit] plus what the sources can yield covers [cost],
    /// checked by simulation only.
    public static boolean canPay(Source source, double credit, double cost) {
        double missing = Math.max(0.0, cost - credit);
        // The 1.0e-6 tolerance absorbs floating-point residue, so a near-zero shortfall counts as
        // covered.
        if (missing < 1.0e-6) {
            return true;
        }
        double ratio = source.aePerFe();
        // Only whole FE are requested, rounded down, so FE never overpays and AE covers the
        // fraction. With a ratio of 2 and 8001 AE missing, 4000 FE cover 8000 and 1 AE comes from
        // power. A non-finite or non-positive ratio disables FE.
        long requestedFe = Double.isFinite(ratio) && ratio > 0.0
                ? (long) Math.floor(missing / ratio) : 0L;
        // Clamping keeps a source that reports a negative amount, or more than asked, within 0 to
        // requestedFe.
        long availableFe = requestedFe == 0L ? 0L : Math.clamp(source.fe(requestedFe, true), 0L, requestedFe);
        double convertedAe = availableFe == 0L ? 0.0 : availableFe * ratio;
        return source.ae(Math.max(0.0, missing - convertedAe), true)
                + 1.0e-6 >= Math.max(0.0, missing - convertedAe);
    }

    /// As [#pay(Source, double, double)] with a cost of [ROUND_COST].
    public static double pay(Source source, double credit) {
        return pay(source, credit, ROUND_COST);
    }

    /// Pays the shortfall between [credit] and `cost`, FE first, then AE.
    ///
    /// Returns the new credit, unchanged unless the whole shortfall was
    /// available in simulation; never more than `cost` unless the credit
    /// already exceeded it.
    public static double pay(Source source, double credit, double cost) {
        double missing = Math.max(0.0, cost - credit);
        if (missing < 1.0e-6) {
            // Already covered: a credit above the cost is kept, and anything else is raised to
            // exactly the cost.
            return Math.max(credit, cost);
        }

        double ratio = source.aePerFe();
        long requestedFe = Double.isFinite(ratio) && ratio > 0.0
                ? (long) Math.floor(missing / ratio) : 0L;
        long availableFe = requestedFe == 0L ? 0L : Math.clamp(source.fe(requestedFe, true), 0L, requestedFe);
        double convertedAe = availableFe == 0L ? 0.0 : availableFe * ratio;
        double remaining = Math.max(0.0, missing - convertedAe);
        // All or nothing. If simulation shows the AE can't cover the rest, nothing is extracted
        // and the credit is returned unchanged.
        if (source.ae(remaining, true) + 1.0e-6 < remaining) {
            return credit;
        }

        // Real extraction may yield less than simulated. The FE actually taken is re-read and AE
        // covers the difference.
        long payingFe = availableFe == 0L ? 0L : Math.clamp(source.fe(availableFe, false), 0L, availableFe);
        convertedAe = payingFe == 0L ? 0.0 : payingFe * ratio;
        remaining = Math.max(0.0, missing - convertedAe);
        double paid = convertedAe + Math.clamp(source.ae(remaining, false), 0.0, remaining);
        // Capped at the cost. Credit 1000 with 7000 paid gives 8000 for an 8000 cost.
        return Math.min(cost, credit + paid);
    }

    /// Pays as much of the shortfall as is available, FE first, then AE,
    /// without a prior simulation.
    public static double payNative(Source source, double credit, double cost) {
        // Unlike pay, a partial payment is kept, so the result may land anywhere between the old
        // credit and the cost.
        if (credit >= cost) {
            return credit;
        }
        double missing = cost - credit;
        double ratio = source.aePerFe();
        double paid = 0.0;
        if (Double.isFinite(ratio) && ratio > 0.0) {
            long wholeFe = (long) Math.floor(missing / ratio);
            if (wholeFe > 0L) {
                paid = Math.clamp(source.fe(wholeFe, false), 0L, wholeFe) * ratio;
            }
        }
        double remaining = Math.max(0.0, missing - paid);
        if (remaining > 0.0) {
            paid += Math.clamp(source.ae(remaining, false), 0.0, remaining);
        }
        return Math.min(cost, credit + paid);
    }
}
