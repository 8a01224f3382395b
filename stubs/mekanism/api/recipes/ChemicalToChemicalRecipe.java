// Stand-in for Mekanism's ChemicalToChemicalRecipe: one chemical turned into another (activating, centrifuging).
package mekanism.api.recipes;

import java.util.List;

import mekanism.api.chemical.ChemicalStack;
import mekanism.api.recipes.ingredients.ChemicalStackIngredient;

import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeType;

/**
 * Returns copies of one fixed chemical whatever input is passed; incomplete when its ingredient
 * matches nothing.
 */
public class ChemicalToChemicalRecipe extends MekanismRecipe<RecipeInput> {
    private final ChemicalStackIngredient input;
    private final ChemicalStack output;

    public ChemicalToChemicalRecipe(RecipeType<?> type, ChemicalStackIngredient input, ChemicalStack output) {
        super(type);
        this.input = input;
        this.output = output.copy();
    }

    public ChemicalStackIngredient getInput() {
        return input;
    }

    public ChemicalStack getOutput(ChemicalStack in) {
        return output.copy();
    }

    /** The outputs the recipe can give (JEI display). */
    public List<ChemicalStack> getOutputDefinition() {
        return List.of(output.copy());
    }

    @Override
    public boolean isIncomplete() {
        return input.hasNoMatchingInstances();
    }
}
