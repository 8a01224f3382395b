// Stand-in for Mekanism's ChemicalChemicalToChemicalRecipe: two chemicals combined into one (chemical infusing).
package mekanism.api.recipes;

import java.util.List;

import mekanism.api.chemical.ChemicalStack;
import mekanism.api.recipes.ingredients.ChemicalStackIngredient;

import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeType;

/**
 * Returns copies of one fixed output whatever stacks are passed, and counts as incomplete when
 * either ingredient matches nothing.
 */
public class ChemicalChemicalToChemicalRecipe extends MekanismRecipe<RecipeInput> {
    private final ChemicalStackIngredient leftInput;
    private final ChemicalStackIngredient rightInput;
    private final ChemicalStack output;

    public ChemicalChemicalToChemicalRecipe(RecipeType<?> type, ChemicalStackIngredient leftInput,
            ChemicalStackIngredient rightInput, ChemicalStack output) {
        super(type);
        this.leftInput = leftInput;
        this.rightInput = rightInput;
        this.output = output.copy();
    }

    public ChemicalStackIngredient getLeftInput() {
        return leftInput;
    }

    public ChemicalStackIngredient getRightInput() {
        return rightInput;
    }

    public ChemicalStack getOutput(ChemicalStack left, ChemicalStack right) {
        return output.copy();
    }

    /** The outputs the recipe can give (JEI display). */
    public List<ChemicalStack> getOutputDefinition() {
        return List.of(output.copy());
    }

    @Override
    public boolean isIncomplete() {
        return leftInput.hasNoMatchingInstances() || rightInput.hasNoMatchingInstances();
    }
}
