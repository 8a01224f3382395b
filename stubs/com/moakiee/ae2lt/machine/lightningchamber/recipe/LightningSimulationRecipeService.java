// Stand-in for AE2 Lightning Tech's LightningSimulationRecipeService: picks which stored lightning pays a run.
package com.moakiee.ae2lt.machine.lightningchamber.recipe;

import com.moakiee.ae2lt.machine.lightningchamber.LightningSimulationChamberInventory;
import com.moakiee.ae2lt.me.key.LightningKey;
import com.moakiee.ae2lt.machine.overloadfactory.recipe.OverloadProcessingRecipeService;

import java.util.Optional;

public class LightningSimulationRecipeService {
    public record LightningRequirement(LightningKey key, long amount) {
    }

    /**
     * Extreme recipes take extreme lightning. High-voltage recipes take high voltage, or, with a
     * collapse matrix in the matrix slot, the same amount of extreme lightning when high voltage runs short.
     */
    public static Optional<LightningRequirement> resolveLightningConsumption(LightningSimulationChamberInventory inventory,
            LightningKey.Tier tier, int amount, long availableHigh, long availableExtreme) {
        if (amount <= 0) return Optional.empty();
        if (tier == LightningKey.Tier.EXTREME_HIGH_VOLTAGE)
            return availableExtreme >= amount
                    ? Optional.of(new LightningRequirement(LightningKey.EXTREME_HIGH_VOLTAGE, amount)) : Optional.empty();
        if (availableHigh >= amount) return Optional.of(new LightningRequirement(LightningKey.HIGH_VOLTAGE, amount));
        boolean matrix = OverloadProcessingRecipeService.isMatrix(
                inventory.getStackInSlot(LightningSimulationChamberInventory.MATRIX_SLOT));
        return matrix && availableExtreme >= amount
                ? Optional.of(new LightningRequirement(LightningKey.EXTREME_HIGH_VOLTAGE, amount)) : Optional.empty();
    }
}
