// Stand-in for AE2 Lightning Tech's OverloadProcessingRecipeService: splits a lightning cost between the stored tiers.
package com.moakiee.ae2lt.machine.overloadfactory.recipe;

import com.moakiee.ae2lt.machine.overloadfactory.OverloadProcessingFactoryInventory;
import com.moakiee.ae2lt.me.key.LightningKey;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class OverloadProcessingRecipeService {
    private static final ResourceLocation MATRIX = ResourceLocation.fromNamespaceAndPath("ae2lt", "lightning_collapse_matrix");

    /** The lightning a run takes: a primary key and amount, and optionally a second key making up the rest. */
    public record LightningPlan(LightningKey primaryKey, long primaryAmount, LightningKey secondaryKey, long secondaryAmount) {
        public boolean hasSecondary() {
            return secondaryKey != null && secondaryAmount > 0;
        }
    }

    public static boolean isMatrix(ItemStack stack) {
        return !stack.isEmpty() && MATRIX.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }

    /**
     * Extreme costs take extreme lightning only. High-voltage costs take high voltage first; with a
     * collapse matrix in the matrix slot, extreme lightning makes up what high voltage lacks.
     */
    public static Optional<LightningPlan> resolveLightningConsumption(OverloadProcessingFactoryInventory inventory,
            LightningKey.Tier tier, long amount, long availableHigh, long availableExtreme) {
        if (amount <= 0) return Optional.empty();
        if (tier == LightningKey.Tier.EXTREME_HIGH_VOLTAGE)
            return availableExtreme >= amount
                    ? Optional.of(new LightningPlan(LightningKey.EXTREME_HIGH_VOLTAGE, amount, null, 0)) : Optional.empty();
        if (availableHigh >= amount) return Optional.of(new LightningPlan(LightningKey.HIGH_VOLTAGE, amount, null, 0));
        long high = Math.max(0, availableHigh);
        long rest = amount - high;
        if (!isMatrix(inventory.getStackInSlot(OverloadProcessingFactoryInventory.MATRIX_SLOT)) || availableExtreme < rest)
            return Optional.empty();
        return high == 0 ? Optional.of(new LightningPlan(LightningKey.EXTREME_HIGH_VOLTAGE, rest, null, 0))
                : Optional.of(new LightningPlan(LightningKey.HIGH_VOLTAGE, high, LightningKey.EXTREME_HIGH_VOLTAGE, rest));
    }
}
