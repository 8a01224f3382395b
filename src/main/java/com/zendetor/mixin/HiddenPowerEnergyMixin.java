/*
 * Wraps AE2's EnergyService.extractAEPower so demand is met first from HiddenPowerNetwork, across
 * the grids of every service connected to this one. Only the shortfall goes to the original
 * extraction. The mixin also implements HiddenEnergyGrid, which lets any EnergyService be cast and
 * asked for its grid. Energy taken from the hidden source in MODULATE mode is added to
 * tickDrainPerTick, so the service's drain accounting includes it.
 */
package com.zendetor.mixin;

import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;
import appeng.api.networking.IGrid;
import appeng.me.Grid;
import appeng.me.service.EnergyService;

import com.zendetor.power.HiddenEnergyGrid;
import com.zendetor.power.HiddenPowerNetwork;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.List;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/** Lets hidden storage serve AE demand before the grid's ordinary energy sources. */
@Mixin(value = EnergyService.class, remap = false)
public abstract class HiddenPowerEnergyMixin implements HiddenEnergyGrid {

    @Shadow @Final private Grid grid;

    @Shadow private double tickDrainPerTick;

    @Shadow private List<EnergyService> getConnectedServices() {
        throw new AssertionError();
    }

    /**
     * The stream below uses this to map each connected service to its grid.
     */
    @Override
    public IGrid amm$energyGrid() {
        return grid;
    }

    @WrapMethod(method = "extractAEPower")
    private double amm$preferStoredFE(
            double amount,
            Actionable mode,
            PowerMultiplier multiplier,
            Operation<Double> original) {
        // Bypass mode, NaN or infinite amounts, and requests of zero or less go straight to the
        // original method.
        if (HiddenPowerNetwork.bypassed()
                || !Double.isFinite(amount)
                || amount <= 0.0D) {
            return original.call(amount, mode, multiplier);
        }

        // The hidden extraction works in raw AE, so the request is scaled with multiplier.multiply
        // before the hidden source is asked for it.
        double requested = multiplier.multiply(amount);
        if (!Double.isFinite(requested) || requested <= 0.0D) {
            return original.call(amount, mode, multiplier);
        }

        List<IGrid> grids = this.getConnectedServices().stream()
                .map(service -> ((HiddenEnergyGrid) service).amm$energyGrid())
                .toList();
        double suppliedAe = HiddenPowerNetwork.extract(grids, requested, mode);
        if (mode == Actionable.MODULATE) {
            this.tickDrainPerTick += suppliedAe;
        }

        // The shortfall is already raw, so it is passed with PowerMultiplier.ONE to avoid scaling
        // it twice. The raw total is then converted back into the caller's units. For example, a
        // raw request of 20 with 15 supplied from hidden storage asks the original for 5; if all 5
        // arrive, the caller gets divide(20).
        double remainingRawAe = requested - suppliedAe;
        double ordinaryRawPower = remainingRawAe > 0.0D
                ? original.call(remainingRawAe, mode, PowerMultiplier.ONE)
                : 0.0D;
        return multiplier.divide(suppliedAe + ordinaryRawPower);
    }
}
