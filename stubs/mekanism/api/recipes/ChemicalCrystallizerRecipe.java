// Stand-in for Mekanism's ChemicalCrystallizerRecipe: a chemical input crystallized into an item.
package mekanism.api.recipes;

import java.util.List;

import mekanism.api.chemical.ChemicalStack;
import mekanism.api.recipes.ingredients.ChemicalStackIngredient;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeType;

/**
 * Returns copies of one fixed item whatever chemical is passed; incomplete when the ingredient
 * matches nothing.
 */
public class ChemicalCrystallizerRecipe extends MekanismRecipe<RecipeInput> {
    private final ChemicalStackIngredient input;
    private final ItemStack output;

    public ChemicalCrystallizerRecipe(RecipeType<?> type, ChemicalStackIngredient input, ItemStack output) {
        super(type);
        this.input = input;
        this.output = output.copy();
    }

    public ChemicalStackIngredient getInput() {
        return input;
    }

    public ItemStack getOutput(ChemicalStack in) {
        return output.copy();
    }

    /** The outputs the recipe can give (JEI display). */
    public List<ItemStack> getOutputDefinition() {
        return List.of(output.copy());
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return output;
    }

    @Override
    public boolean isIncomplete() {
        return input.hasNoMatchingInstances();
    }
}
