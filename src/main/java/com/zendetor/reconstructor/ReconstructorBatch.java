/*
 * Holds one reconstructor batch and the arithmetic for sizing and timing it: matches checks that a
 * stored batch still agrees with the current material and recipe lookup, while duration,
 * outputRoom and fit work out ticks and how many items can run in parallel.
 */
package com.zendetor.reconstructor;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** Quantity and timing calculations for reconstructor batches. */
public record ReconstructorBatch(ResourceLocation recipe, ItemStack input, ItemStack output, int energyFe, int count, int duration) {
    public static final int MAX_PARALLEL = 64;
    public static final int BASE_TICKS = 20;

    public boolean matches(ItemStack material, ReconstructorRecipes.Match match) {
        return match != null && recipe.equals(match.id()) && energyFe == match.energyFe()
                && material.getCount() >= count
                && ItemStack.isSameItemSameComponents(input, material)
                && ItemStack.matches(output, match.output());
    }

    public static int duration(int speedSteps) {
        // Speed steps are clamped to 0..8 and each removes a tenth of BASE_TICKS with integer
        // division: 0 gives 20 ticks, 3 gives 14, 8 gives 4.
        return BASE_TICKS * (10 - Math.clamp(speedSteps, 0, 8)) / 10;
    }

    public static int outputRoom(ItemStack present, ItemStack product) {
        // A different item already in the output slot leaves no room.
        if (!present.isEmpty() && !ItemStack.isSameItemSameComponents(present, product)) return 0;
        // The cap is the smaller of 64 and the product's max stack: a max of 16 with 10 present
        // leaves 6.
        return Math.max(0, Math.min(MAX_PARALLEL, product.getMaxStackSize()) - present.getCount());
    }

    public static int fit(ItemStack material, ItemStack present, ReconstructorRecipes.Match match, double energy) {
        return fit(material, present, match, energy, MAX_PARALLEL);
    }

    public static int fit(ItemStack material, ItemStack present, ReconstructorRecipes.Match match, double energy,
                          int limit) {
        double fee = match.energyAe();
        if (!Double.isFinite(fee) || fee < 0) return 0;
        // Room is divided by items made per operation, so room 60 with an output count of 2 allows
        // 30, and the material count and limit then bound that.
        int count = Math.min(limit, Math.min(material.getCount(), outputRoom(present, match.output()) / match.output().getCount()));
        while (count > 0 && fee * count > energy) count--;
        return count;
    }
}
