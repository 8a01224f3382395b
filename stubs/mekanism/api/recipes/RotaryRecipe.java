// Stand-in for Mekanism's RotaryRecipe: chemical to fluid and/or fluid to chemical (the condensentrator).
package mekanism.api.recipes;

import java.util.List;

import mekanism.api.chemical.ChemicalStack;
import mekanism.api.recipes.ingredients.ChemicalStackIngredient;
import mekanism.api.recipes.ingredients.FluidStackIngredient;

import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.neoforge.fluids.FluidStack;

public class RotaryRecipe extends MekanismRecipe<RecipeInput> {
    private final FluidStackIngredient fluidInput;
    private final ChemicalStackIngredient chemicalInput;
    private final ChemicalStack chemicalOutput;
    private final FluidStack fluidOutput;

    /** A null input leaves out that direction. */
    public RotaryRecipe(RecipeType<?> type, FluidStackIngredient fluidInput, ChemicalStack chemicalOutput,
            ChemicalStackIngredient chemicalInput, FluidStack fluidOutput) {
        super(type);
        this.fluidInput = fluidInput;
        this.chemicalOutput = chemicalOutput.copy();
        this.chemicalInput = chemicalInput;
        this.fluidOutput = fluidOutput.copy();
    }

    public boolean hasChemicalToFluid() {
        return chemicalInput != null && !fluidOutput.isEmpty();
    }

    public boolean hasFluidToChemical() {
        return fluidInput != null && !chemicalOutput.isEmpty();
    }

    public ChemicalStackIngredient getChemicalInput() {
        return chemicalInput;
    }

    public FluidStackIngredient getFluidInput() {
        return fluidInput;
    }

    public FluidStack getFluidOutput(ChemicalStack in) {
        return fluidOutput.copy();
    }

    public ChemicalStack getChemicalOutput(FluidStack in) {
        return chemicalOutput.copy();
    }

    /** The fluid outputs of the chemical-to-fluid direction (JEI display). */
    public List<FluidStack> getFluidOutputDefinition() {
        return fluidOutput.isEmpty() ? List.of() : List.of(fluidOutput.copy());
    }

    /** The chemical outputs of the fluid-to-chemical direction (JEI display). */
    public List<ChemicalStack> getChemicalOutputDefinition() {
        return chemicalOutput.isEmpty() ? List.of() : List.of(chemicalOutput.copy());
    }

    @Override
    public boolean isIncomplete() {
        return !hasChemicalToFluid() && !hasFluidToChemical()
                || hasChemicalToFluid() && chemicalInput.hasNoMatchingInstances()
                || hasFluidToChemical() && fluidInput.hasNoMatchingInstances();
    }
}
