// Stand-in for AE2 Lightning Tech's LightningStrikeRecipe: a centre block struck inside a block structure gives the result.
package com.moakiee.ae2lt.lightning.strike;

import com.moakiee.ae2lt.registry.ModRecipeTypes;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

public record LightningStrikeRecipe(Item centerInput, List<StructureRequirement> requirements, ItemStack result)
        implements Recipe<RecipeInput> {
    public LightningStrikeRecipe {
        requirements = List.copyOf(requirements);
    }

    /** Slot 0 is the struck centre. */
    @Override
    public boolean matches(RecipeInput in, Level level) {
        return in.size() > 0 && in.getItem(0).is(centerInput);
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
        return ModRecipeTypes.LIGHTNING_STRIKE_TYPE.get();
    }
}
