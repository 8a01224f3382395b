// Stand-in for Glodium's IngredientStack: an item or fluid ingredient with the amount a recipe needs.
package com.glodblock.github.glodium.recipe.stack;

import java.util.function.Predicate;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.neoforged.neoforge.fluids.FluidStack;

public abstract class IngredientStack<T extends Predicate<S>, S> {
    private final T ingredient;
    private final int amount;

    protected IngredientStack(T ingredient, int amount) {
        this.ingredient = ingredient;
        this.amount = amount;
    }

    public T getIngredient() {
        return ingredient;
    }

    public int getAmount() {
        return amount;
    }

    public abstract boolean isEmpty();

    public static Item of(Ingredient ingredient, int amount) {
        return new Item(ingredient, amount);
    }

    /** Matches fluids of the template's kind and components. */
    public static Fluid of(FluidStack template, int amount) {
        return new Fluid(stack -> FluidStack.isSameFluidSameComponents(template, stack), amount, template.isEmpty());
    }

    public static final class Item extends IngredientStack<Ingredient, ItemStack> {
        private Item(Ingredient ingredient, int amount) {
            super(ingredient, amount);
        }

        @Override
        public boolean isEmpty() {
            return getAmount() <= 0 || getIngredient().isEmpty();
        }
    }

    public static final class Fluid extends IngredientStack<Predicate<FluidStack>, FluidStack> {
        private final boolean empty;

        private Fluid(Predicate<FluidStack> ingredient, int amount, boolean empty) {
            super(ingredient, amount);
            this.empty = empty;
        }

        @Override
        public boolean isEmpty() {
            return empty || getAmount() <= 0;
        }
    }
}
