// Stand-in for JEI's ITypedIngredient: an ingredient value with its type; equal when the values match.
package mezz.jei.api.ingredients;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;

public final class ITypedIngredient<T> {
    private final IIngredientType<T> type;
    private final T ingredient;

    private ITypedIngredient(IIngredientType<T> type, T ingredient) {
        this.type = type;
        this.ingredient = ingredient;
    }

    /** Stand-in-only factory. */
    public static <T> ITypedIngredient<T> of(IIngredientType<T> type, T ingredient) {
        return new ITypedIngredient<>(type, Objects.requireNonNull(ingredient));
    }

    public IIngredientType<T> getType() {
        return type;
    }

    public T getIngredient() {
        return ingredient;
    }

    /** The value when it is of the given type (compared by ingredient class). */
    public <V> Optional<V> getIngredient(IIngredientType<V> wanted) {
        Class<? extends V> cls = wanted.getIngredientClass();
        return cls.isInstance(ingredient) ? Optional.of(cls.cast(ingredient)) : Optional.empty();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ITypedIngredient<?> other)) return false;
        if (ingredient instanceof ItemStack a && other.ingredient instanceof ItemStack b) return ItemStack.matches(a, b);
        if (ingredient instanceof FluidStack a && other.ingredient instanceof FluidStack b) return FluidStack.matches(a, b);
        return Objects.equals(ingredient, other.ingredient);
    }

    @Override
    public int hashCode() {
        if (ingredient instanceof ItemStack stack) return Objects.hash(stack.getItem(), stack.getCount());
        if (ingredient instanceof FluidStack stack) return Objects.hash(stack.getFluid(), stack.getAmount());
        return ingredient.hashCode();
    }

    @Override
    public String toString() {
        return "TypedIngredient[" + type.getUid() + ", " + ingredient + "]";
    }
}
