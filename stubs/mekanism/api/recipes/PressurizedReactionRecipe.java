// Stand-in for Mekanism's PressurizedReactionRecipe: item, fluid and chemical giving an item and a chemical.
package mekanism.api.recipes;

import java.util.List;

import mekanism.api.chemical.ChemicalStack;
import mekanism.api.recipes.ingredients.ChemicalStackIngredient;
import mekanism.api.recipes.ingredients.FluidStackIngredient;
import mekanism.api.recipes.ingredients.ItemStackIngredient;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.fluids.FluidStack;

public class PressurizedReactionRecipe extends MekanismRecipe<RecipeInput> {
    private final ItemStackIngredient inputSolid;
    private final FluidStackIngredient inputFluid;
    private final ChemicalStackIngredient inputChemical;
    private final ItemStack outputItem;
    private final ChemicalStack outputChemical;

    public PressurizedReactionRecipe(RecipeType<?> type, ItemStackIngredient inputSolid,
            FluidStackIngredient inputFluid, ChemicalStackIngredient inputChemical, ItemStack outputItem,
            ChemicalStack outputChemical) {
        super(type);
        this.inputSolid = inputSolid;
        this.inputFluid = inputFluid;
        this.inputChemical = inputChemical;
        this.outputItem = outputItem.copy();
        this.outputChemical = outputChemical.copy();
    }

    public ItemStackIngredient getInputSolid() {
        return inputSolid;
    }

    public FluidStackIngredient getInputFluid() {
        return inputFluid;
    }

    public ChemicalStackIngredient getInputChemical() {
        return inputChemical;
    }

    public PressurizedReactionRecipeOutput getOutput(ItemStack solid, FluidStack fluid, ChemicalStack chemical) {
        return new PressurizedReactionRecipeOutput(outputItem.copy(), outputChemical.copy());
    }

    /** The outputs the recipe can give (JEI display). */
    public List<PressurizedReactionRecipeOutput> getOutputDefinition() {
        return List.of(new PressurizedReactionRecipeOutput(outputItem.copy(), outputChemical.copy()));
    }

    /**
     * Tests only the item in slot 0, while Mekanism's recipe also tests the fluid and the chemical
     * against their ingredients.
     */
    @Override
    public boolean matches(RecipeInput in, Level level) {
        return in.size() > 0 && inputSolid.test(in.getItem(0));
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return outputItem;
    }

    @Override
    public boolean isIncomplete() {
        return inputSolid.hasNoMatchingInstances() || inputFluid.hasNoMatchingInstances()
                || inputChemical.hasNoMatchingInstances();
    }

    public record PressurizedReactionRecipeOutput(ItemStack item, ChemicalStack chemical) {
    }
}
