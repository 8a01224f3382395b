// Stand-in for Mekanism's NucleosynthesizingRecipe: item plus antimatter giving an item over a duration.
package mekanism.api.recipes;

import mekanism.api.chemical.ChemicalStack;
import mekanism.api.recipes.ingredients.ChemicalStackIngredient;
import mekanism.api.recipes.ingredients.ItemStackIngredient;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;

/**
 * Inherited matching tests only the item in slot 0, while Mekanism's recipe also tests the
 * chemical.
 */
public class NucleosynthesizingRecipe extends ItemStackChemicalToObjectRecipe<ItemStack> {
    private final ItemStack output;
    private final int duration;

    public NucleosynthesizingRecipe(RecipeType<?> type, ItemStackIngredient itemInput,
            ChemicalStackIngredient chemicalInput, ItemStack output, int duration, boolean perTickUsage) {
        super(type, itemInput, chemicalInput, perTickUsage);
        this.output = output.copy();
        this.duration = duration;
    }

    public int getDuration() {
        return duration;
    }

    @Override
    public ItemStack getOutput(ItemStack item, ChemicalStack chemical) {
        return output.copy();
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return output;
    }
}
