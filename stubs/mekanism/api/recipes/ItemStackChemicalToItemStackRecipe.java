// Stand-in for Mekanism's ItemStackChemicalToItemStackRecipe: item plus chemical giving an item (injecting, purifying...).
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
public class ItemStackChemicalToItemStackRecipe extends ItemStackChemicalToObjectRecipe<ItemStack> {
    private final ItemStack output;

    public ItemStackChemicalToItemStackRecipe(RecipeType<?> type, ItemStackIngredient itemInput,
            ChemicalStackIngredient chemicalInput, ItemStack output, boolean perTickUsage) {
        super(type, itemInput, chemicalInput, perTickUsage);
        this.output = output.copy();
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
