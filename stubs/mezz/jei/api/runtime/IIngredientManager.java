// Stand-in for JEI's IIngredientManager: wraps values as typed ingredients (empty stacks are refused).
package mezz.jei.api.runtime;

import java.util.Optional;

import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.ITypedIngredient;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;

public class IIngredientManager {
    /** normalize makes an item stack a copy of count 1. */
    @SuppressWarnings("unchecked")
    public <V> Optional<ITypedIngredient<V>> createTypedIngredient(IIngredientType<V> type, V ingredient,
            boolean normalize) {
        if (ingredient == null || !type.getIngredientClass().isInstance(ingredient)) return Optional.empty();
        if (ingredient instanceof ItemStack stack) {
            if (stack.isEmpty()) return Optional.empty();
            if (normalize) ingredient = (V) stack.copyWithCount(1);
        }
        if (ingredient instanceof FluidStack stack && stack.isEmpty()) return Optional.empty();
        return Optional.of(ITypedIngredient.of(type, ingredient));
    }
}
