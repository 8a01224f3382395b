// Stand-in for JEI's IClickableIngredientFactory: turns a stack under the mouse into a clickable ingredient.
package mezz.jei.api.gui.builder;

import java.util.Optional;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.runtime.IClickableIngredient;

import net.minecraft.client.renderer.Rect2i;
import net.minecraft.world.item.ItemStack;

public class IClickableIngredientFactory {
    public Builder<ItemStack> createBuilder(ItemStack stack) {
        return new Builder<>(stack.isEmpty() ? null : ITypedIngredient.of(VanillaTypes.ITEM_STACK, stack));
    }

    public static final class Builder<T> {
        private final ITypedIngredient<T> ingredient;

        private Builder(ITypedIngredient<T> ingredient) {
            this.ingredient = ingredient;
        }

        /** Empty when the stack was empty. */
        public Optional<IClickableIngredient<T>> buildWithArea(int x, int y, int width, int height) {
            if (ingredient == null) return Optional.empty();
            return Optional.of(new IClickableIngredient<>(ingredient, new Rect2i(x, y, width, height)));
        }
    }
}
