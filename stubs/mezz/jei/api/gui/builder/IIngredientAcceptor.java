// Stand-in for JEI's IIngredientAcceptor: takes the ingredients of a slot or catalyst, returning itself.
package mezz.jei.api.gui.builder;

import java.util.List;

import mezz.jei.api.ingredients.IIngredientType;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.material.Fluid;

public interface IIngredientAcceptor<THIS extends IIngredientAcceptor<THIS>> {
    <I> THIS addIngredients(IIngredientType<I> type, List<I> ingredients);

    <I> THIS addIngredient(IIngredientType<I> type, I ingredient);

    THIS addIngredients(Ingredient ingredient);

    /** Values whose type is found from their class (item stacks, fluid stacks, other mods' stacks). */
    THIS addIngredientsUnsafe(List<?> ingredients);

    THIS addItemStack(ItemStack stack);

    THIS addItemStacks(List<ItemStack> stacks);

    THIS addFluidStack(Fluid fluid, long amount);
}
