// Stand-in for Mekanism's ItemStackToFluidOptionalItemRecipe: an item giving a fluid and maybe an item.
package mekanism.api.recipes;

import java.util.List;

import mekanism.api.recipes.ingredients.ItemStackIngredient;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.fluids.FluidStack;

public abstract class ItemStackToFluidOptionalItemRecipe extends MekanismRecipe<RecipeInput> {
    private final ItemStackIngredient input;

    protected ItemStackToFluidOptionalItemRecipe(RecipeType<?> type, ItemStackIngredient input) {
        super(type);
        this.input = input;
    }

    public ItemStackIngredient getInput() {
        return input;
    }

    public abstract FluidOptionalItemOutput getOutput(ItemStack in);

    /** The outputs the recipe can give (JEI display): the output for the first item shown. */
    public List<FluidOptionalItemOutput> getOutputDefinition() {
        List<ItemStack> items = input.getRepresentations();
        return items.isEmpty() ? List.of() : List.of(getOutput(items.getFirst()));
    }

    @Override
    public boolean matches(RecipeInput in, Level level) {
        return in.size() > 0 && input.test(in.getItem(0));
    }

    @Override
    public boolean isIncomplete() {
        return input.hasNoMatchingInstances();
    }

    public record FluidOptionalItemOutput(FluidStack fluid, ItemStack optionalItem) {
    }
}
