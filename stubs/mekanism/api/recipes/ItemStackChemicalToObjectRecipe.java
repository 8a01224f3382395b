// Stand-in for Mekanism's ItemStackChemicalToObjectRecipe: an item plus a chemical giving an output.
package mekanism.api.recipes;

import java.util.List;

import mekanism.api.chemical.ChemicalStack;
import mekanism.api.recipes.ingredients.ChemicalStackIngredient;
import mekanism.api.recipes.ingredients.ItemStackIngredient;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

public abstract class ItemStackChemicalToObjectRecipe<OUTPUT> extends MekanismRecipe<RecipeInput> {
    private final ItemStackIngredient itemInput;
    private final ChemicalStackIngredient chemicalInput;
    private final boolean perTickUsage;

    protected ItemStackChemicalToObjectRecipe(RecipeType<?> type, ItemStackIngredient itemInput,
            ChemicalStackIngredient chemicalInput, boolean perTickUsage) {
        super(type);
        this.itemInput = itemInput;
        this.chemicalInput = chemicalInput;
        this.perTickUsage = perTickUsage;
    }

    public ItemStackIngredient getItemInput() {
        return itemInput;
    }

    public ChemicalStackIngredient getChemicalInput() {
        return chemicalInput;
    }

    /** True when the chemical amount is used every tick of the operation rather than once. */
    public boolean perTickUsage() {
        return perTickUsage;
    }

    public abstract OUTPUT getOutput(ItemStack item, ChemicalStack chemical);

    /** The outputs the recipe can give (JEI display): the output for the first item and chemical shown. */
    public List<OUTPUT> getOutputDefinition() {
        List<ItemStack> items = itemInput.getRepresentations();
        List<ChemicalStack> chemicals = chemicalInput.getRepresentations();
        if (items.isEmpty() || chemicals.isEmpty()) return List.of();
        return List.of(getOutput(items.getFirst(), chemicals.getFirst()));
    }

    @Override
    public boolean matches(RecipeInput in, Level level) {
        return in.size() > 0 && itemInput.test(in.getItem(0));
    }

    @Override
    public boolean isIncomplete() {
        return itemInput.hasNoMatchingInstances() || chemicalInput.hasNoMatchingInstances();
    }
}
