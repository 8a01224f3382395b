// Stand-in for Mekanism's ElectrolysisRecipe: a fluid separated into two chemicals.
package mekanism.api.recipes;

import java.util.List;

import mekanism.api.chemical.ChemicalStack;
import mekanism.api.recipes.ingredients.FluidStackIngredient;

import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Splits a fluid into a fixed pair of chemicals; each getOutput call returns a new output record
 * holding fresh copies of both.
 */
public class ElectrolysisRecipe extends MekanismRecipe<RecipeInput> {
    private final FluidStackIngredient input;
    private final ChemicalStack leftOutput;
    private final ChemicalStack rightOutput;

    public ElectrolysisRecipe(RecipeType<?> type, FluidStackIngredient input, ChemicalStack leftOutput,
            ChemicalStack rightOutput) {
        super(type);
        this.input = input;
        this.leftOutput = leftOutput.copy();
        this.rightOutput = rightOutput.copy();
    }

    public FluidStackIngredient getInput() {
        return input;
    }

    public ElectrolysisRecipeOutput getOutput(FluidStack in) {
        return new ElectrolysisRecipeOutput(leftOutput.copy(), rightOutput.copy());
    }

    /** The outputs the recipe can give (JEI display). */
    public List<ElectrolysisRecipeOutput> getOutputDefinition() {
        return List.of(new ElectrolysisRecipeOutput(leftOutput.copy(), rightOutput.copy()));
    }

    @Override
    public boolean isIncomplete() {
        return input.hasNoMatchingInstances();
    }

    public record ElectrolysisRecipeOutput(ChemicalStack left, ChemicalStack right) {
    }
}
