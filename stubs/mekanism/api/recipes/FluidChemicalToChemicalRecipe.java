// Stand-in for Mekanism's FluidChemicalToChemicalRecipe: a fluid washing a chemical into another (washing).
package mekanism.api.recipes;

import java.util.List;

import mekanism.api.chemical.ChemicalStack;
import mekanism.api.recipes.ingredients.ChemicalStackIngredient;
import mekanism.api.recipes.ingredients.FluidStackIngredient;

import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Returns copies of one fixed chemical whatever fluid and chemical are passed; incomplete when
 * either ingredient matches nothing.
 */
public class FluidChemicalToChemicalRecipe extends MekanismRecipe<RecipeInput> {
    private final FluidStackIngredient fluidInput;
    private final ChemicalStackIngredient chemicalInput;
    private final ChemicalStack output;

    public FluidChemicalToChemicalRecipe(RecipeType<?> type, FluidStackIngredient fluidInput,
            ChemicalStackIngredient chemicalInput, ChemicalStack output) {
        super(type);
        this.fluidInput = fluidInput;
        this.chemicalInput = chemicalInput;
        this.output = output.copy();
    }

    public FluidStackIngredient getFluidInput() {
        return fluidInput;
    }

    public ChemicalStackIngredient getChemicalInput() {
        return chemicalInput;
    }

    public ChemicalStack getOutput(FluidStack fluid, ChemicalStack chemical) {
        return output.copy();
    }

    /** The outputs the recipe can give (JEI display). */
    public List<ChemicalStack> getOutputDefinition() {
        return List.of(output.copy());
    }

    @Override
    public boolean isIncomplete() {
        return fluidInput.hasNoMatchingInstances() || chemicalInput.hasNoMatchingInstances();
    }
}
