// Stand-in for AE2 Lightning Tech's OverloadProcessingRecipe: counted items and a fluid, with energy and lightning, give items and a fluid.
package com.moakiee.ae2lt.machine.overloadfactory.recipe;

import com.moakiee.ae2lt.lightning.CountedIngredient;
import com.moakiee.ae2lt.me.key.LightningKey;
import com.moakiee.ae2lt.registry.ModRecipeTypes;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.fluids.FluidStack;

public record OverloadProcessingRecipe(List<CountedIngredient> itemInputs, FluidStack inputFluid, List<ItemStack> itemResults,
        FluidStack fluidResult, long totalEnergy, int lightningCost, LightningKey.Tier lightningTier)
        implements Recipe<OverloadProcessingRecipeInput> {
    /** Items taken from each input slot, indexed by slot. */
    public record Plan(int[] inputConsumptions) {
    }

    public OverloadProcessingRecipe {
        itemInputs = List.copyOf(itemInputs);
        itemResults = List.copyOf(itemResults);
    }

    public int inputFluidAmount() {
        return inputFluid.isEmpty() ? 0 : inputFluid.getAmount();
    }

    public boolean hasRequiredFluid(FluidStack fluid, int amount) {
        return inputFluid.isEmpty() || FluidStack.isSameFluidSameComponents(inputFluid, fluid) && fluid.getAmount() >= amount;
    }

    /** Plans copies runs at once: each input's count times copies, taken from the slots in order. */
    public Optional<Plan> planMatch(OverloadProcessingRecipeInput input, int copies) {
        if (copies < 1 || !hasRequiredFluid(input.fluid(), inputFluidAmount() * copies)) return Optional.empty();
        int slots = input.stacks().stream().mapToInt(s -> s.slot() + 1).max().orElse(0);
        int[] used = new int[slots];
        for (CountedIngredient need : itemInputs) {
            long missing = (long) need.count() * copies;
            for (var slot : input.stacks()) {
                if (missing == 0) break;
                int left = slot.stack().getCount() - used[slot.slot()];
                if (left <= 0 || !need.ingredient().test(slot.stack())) continue;
                int take = (int) Math.min(left, missing);
                used[slot.slot()] += take;
                missing -= take;
            }
            if (missing > 0) return Optional.empty();
        }
        return Optional.of(new Plan(used));
    }

    @Override
    public boolean isIncomplete() {
        return itemInputs.isEmpty() && inputFluid.isEmpty()
                || itemResults.stream().allMatch(ItemStack::isEmpty) && fluidResult.isEmpty();
    }

    @Override
    public boolean matches(OverloadProcessingRecipeInput input, Level level) {
        return planMatch(input, 1).isPresent();
    }

    @Override
    public ItemStack assemble(OverloadProcessingRecipeInput input, HolderLookup.Provider registries) {
        return getResultItem(registries).copy();
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        return true;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return itemResults.isEmpty() ? ItemStack.EMPTY : itemResults.getFirst();
    }

    /** Built in code here, never read from data files. */
    @Override
    public RecipeSerializer<?> getSerializer() {
        return null;
    }

    @Override
    public RecipeType<?> getType() {
        return ModRecipeTypes.OVERLOAD_PROCESSING_TYPE.get();
    }
}
