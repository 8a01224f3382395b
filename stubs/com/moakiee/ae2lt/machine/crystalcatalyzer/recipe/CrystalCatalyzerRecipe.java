// Stand-in for AE2 Lightning Tech's CrystalCatalyzerRecipe: catalyst and fluid with energy and lightning make dust or crystals.
package com.moakiee.ae2lt.machine.crystalcatalyzer.recipe;

import com.moakiee.ae2lt.me.key.LightningKey;
import com.moakiee.ae2lt.registry.ModRecipeTypes;

import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.fluids.FluidStack;

public record CrystalCatalyzerRecipe(Mode mode, Optional<Ingredient> catalyst, int catalystCount, FluidStack fluidInput,
        ItemStack output, long energyPerCycle, LightningKey.Tier lightningTier, int lightningCost)
        implements Recipe<CrystalCatalyzerRecipeInput> {

    public ItemStack getOutputTemplate() {
        return output;
    }

    /** Catalyst kind (or none on both sides) and tank fluid kind; the machine checks amounts. */
    @Override
    public boolean matches(CrystalCatalyzerRecipeInput input, Level level) {
        boolean catalystOk = catalyst.isEmpty() ? input.catalyst().isEmpty() : catalyst.get().test(input.catalyst());
        return catalystOk && FluidStack.isSameFluidSameComponents(fluidInput, input.fluid());
    }

    @Override
    public ItemStack assemble(CrystalCatalyzerRecipeInput input, HolderLookup.Provider registries) {
        return output.copy();
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        return true;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return output;
    }

    /** Built in code here, never read from data files. */
    @Override
    public RecipeSerializer<?> getSerializer() {
        return null;
    }

    @Override
    public RecipeType<?> getType() {
        return ModRecipeTypes.CRYSTAL_CATALYZER_TYPE.get();
    }
}
