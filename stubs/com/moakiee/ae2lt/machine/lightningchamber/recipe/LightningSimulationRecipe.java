// Stand-in for AE2 Lightning Tech's LightningSimulationRecipe: counted inputs plus energy and lightning give one result.
package com.moakiee.ae2lt.machine.lightningchamber.recipe;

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

public record LightningSimulationRecipe(List<CountedIngredient> inputs, ItemStack result, long totalEnergy,
        int lightningCost, LightningKey.Tier lightningTier, int priority) implements Recipe<LightningSimulationRecipeInput> {
    public LightningSimulationRecipe {
        inputs = List.copyOf(inputs);
    }

    public int totalInputCount() {
        return inputs.stream().mapToInt(CountedIngredient::count).sum();
    }

    public ItemStack getResultStack() {
        return result;
    }

    /** Takes each counted input from the slots in order; empty when something is missing. */
    public Optional<LightningSimulationRecipeMatch> planMatch(LightningSimulationRecipeInput input) {
        int[] left = new int[input.size()];
        int[] used = new int[input.size()];
        for (int i = 0; i < left.length; i++) left[i] = input.getItem(i).getCount();
        for (CountedIngredient need : inputs) {
            int missing = need.count();
            for (int i = 0; i < left.length && missing > 0; i++) {
                if (left[i] == 0 || !need.ingredient().test(input.getItem(i))) continue;
                int take = Math.min(left[i], missing);
                left[i] -= take;
                used[i] += take;
                missing -= take;
            }
            if (missing > 0) return Optional.empty();
        }
        return Optional.of(new LightningSimulationRecipeMatch(used));
    }

    @Override
    public boolean isIncomplete() {
        return inputs.isEmpty() || result.isEmpty()
                || inputs.stream().anyMatch(need -> need.count() < 1 || need.ingredient().hasNoItems());
    }

    @Override
    public boolean matches(LightningSimulationRecipeInput input, Level level) {
        return planMatch(input).isPresent();
    }

    @Override
    public ItemStack assemble(LightningSimulationRecipeInput input, HolderLookup.Provider registries) {
        return result.copy();
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        return true;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return result;
    }

    /** Built in code here, never read from data files. */
    @Override
    public RecipeSerializer<?> getSerializer() {
        return null;
    }

    @Override
    public RecipeType<?> getType() {
        return ModRecipeTypes.LIGHTNING_SIMULATION_TYPE.get();
    }
}
