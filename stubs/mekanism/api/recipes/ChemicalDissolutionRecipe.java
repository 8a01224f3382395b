// Stand-in for Mekanism's ChemicalDissolutionRecipe: an item dissolved in a chemical giving a chemical.
package mekanism.api.recipes;

import mekanism.api.chemical.ChemicalStack;
import mekanism.api.recipes.ingredients.ChemicalStackIngredient;
import mekanism.api.recipes.ingredients.ItemStackIngredient;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;

/**
 * Passes ingredients and per-tick flag to the parent; getOutput copies one fixed chemical.
 */
public class ChemicalDissolutionRecipe extends ItemStackChemicalToObjectRecipe<ChemicalStack> {
    private final ChemicalStack output;

    public ChemicalDissolutionRecipe(RecipeType<?> type, ItemStackIngredient itemInput,
            ChemicalStackIngredient chemicalInput, ChemicalStack output, boolean perTickUsage) {
        super(type, itemInput, chemicalInput, perTickUsage);
        this.output = output.copy();
    }

    @Override
    public ChemicalStack getOutput(ItemStack item, ChemicalStack chemical) {
        return output.copy();
    }
}
