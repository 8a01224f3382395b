/*
 * Exposes the AE buffer as an insert-only NeoForge energy storage. Each call converts through
 * AE2's PowerUnit rates and floors, so only whole FE are accepted or reported.
 */
package com.zendetor;

import appeng.api.config.Actionable;
import appeng.api.config.PowerUnit;
import appeng.api.networking.energy.IAEPowerStorage;

import net.neoforged.neoforge.energy.IEnergyStorage;

/**
 * NeoForge Energy view converted from AE2's canonical infusion energy.
 */
public final class InfusionForgeEnergyStorage implements IEnergyStorage {
    private final IAEPowerStorage energy;

    public InfusionForgeEnergyStorage(IAEPowerStorage energy) {
        this.energy = energy;
    }

    @Override
    public int receiveEnergy(int maxReceive, boolean simulate) {
        double aePerFe = PowerUnit.FE.convertTo(PowerUnit.AE, 1.0);
        // A non-finite or non-positive AE-per-FE rate makes the method accept nothing, rather than
        // divide by a bad rate.
        if (maxReceive <= 0 || !Double.isFinite(aePerFe) || aePerFe <= 0.0) {
            return 0;
        }
        double space = Math.max(0.0, energy.getAEMaxPower() - energy.getAECurrentPower());
        // Flooring keeps the accepted FE within the free space. For example, 10 AE of space at 0.5
        // AE per FE allows at most 20 FE.
        var maximum = Math.floor(space / aePerFe);
        var accepted = (int) Math.min(maxReceive, maximum);
        if (accepted > 0) {
            // The accepted amount already fits the space measured above, so the reply reports it
            // directly. A simulated call injects nothing.
            energy.injectAEPower(accepted * aePerFe, simulate ? Actionable.SIMULATE : Actionable.MODULATE);
        }
        return accepted;
    }

    @Override
    public int extractEnergy(int maxExtract, boolean simulate) {
        return 0;
    }

    @Override
    public int getEnergyStored() {
        // Floored and never negative, so partial FE are not reported.
        return Math.max(0, (int) Math.floor(PowerUnit.AE.convertTo(PowerUnit.FE, energy.getAECurrentPower())));
    }

    @Override
    public int getMaxEnergyStored() {
        return Math.max(0, (int) Math.floor(PowerUnit.AE.convertTo(PowerUnit.FE, energy.getAEMaxPower())));
    }

    @Override
    public boolean canExtract() {
        return false;
    }

    @Override
    public boolean canReceive() {
        return true;
    }
}
