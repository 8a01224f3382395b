// Stand-in for Mekanism's ItemStackToChemicalRecipe: one item input giving a chemical (oxidizing...).
package mekanism.api.recipes;

import java.util.List;

import mekanism.api.chemical.ChemicalStack;
import mekanism.api.recipes.ingredients.ItemStackIngredient;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

public class ItemStackToChemicalRecipe extends MekanismRecipe<RecipeInput> {
    private final ItemStackIngredient input;
    private final ChemicalStack output;

    public ItemStackToChemicalRecipe(RecipeType<?> type, ItemStackIngredient input, ChemicalStack output) {
        super(type);
        this.input = input;
        this.output = output.copy();
    }

    public ItemStackIngredient getInput() {
        return input;
    }

    public ChemicalStack getOutput(ItemStack in) {
        return output.copy();
    }

    @Override
    public boolean matches(RecipeInput in, Level level) {
        return in.size() > 0 && input.test(in.getItem(0));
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
