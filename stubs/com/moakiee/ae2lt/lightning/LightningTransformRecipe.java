// Stand-in for AE2 Lightning Tech's LightningTransformRecipe: items struck by lightning become the result.
package com.moakiee.ae2lt.lightning;

import com.moakiee.ae2lt.registry.ModRecipeTypes;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

public record LightningTransformRecipe(List<CountedIngredient> inputs, ItemStack result, int priority)
        implements Recipe<RecipeInput> {
    public LightningTransformRecipe {
        inputs = List.copyOf(inputs);
    }

    /** Every counted input must be covered by the items in the struck area. */
    @Override
    public boolean matches(RecipeInput in, Level level) {
        int[] left = new int[in.size()];
        for (int i = 0; i < left.length; i++) left[i] = in.getItem(i).getCount();
        for (CountedIngredient need : inputs) {
            int missing = need.count();
            for (int i = 0; i < left.length && missing > 0; i++) {
                if (!need.ingredient().test(in.getItem(i))) continue;
                int used = Math.min(left[i], missing);
                left[i] -= used;
                missing -= used;
            }
            if (missing > 0) return false;
        }
        return true;
    }

    @Override
    public ItemStack assemble(RecipeInput in, HolderLookup.Provider registries) {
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
        return ModRecipeTypes.LIGHTNING_TRANSFORM_TYPE.get();
    }
}
