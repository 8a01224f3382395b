// Stand-in for Data Energistics' DataResourceJeiIngredient: a data-flow amount shown as a JEI ingredient.
package com.fish_dan_.data_energistics.integration.viewer.jei.ingredient;

import appeng.api.stacks.GenericStack;

import com.fish_dan_.data_energistics.integration.ae.ae2.key.DataFlowKey;

import mezz.jei.api.ingredients.IIngredientType;

public record DataResourceJeiIngredient(GenericStack stack) {
    public static final IIngredientType<DataResourceJeiIngredient> TYPE =
            IIngredientType.of("data_energistics:data_resource", DataResourceJeiIngredient.class);

    /** Null unless the stack is a positive amount of data flow. */
    public static DataResourceJeiIngredient from(GenericStack stack) {
        if (stack == null || !(stack.what() instanceof DataFlowKey) || stack.amount() <= 0) return null;
        return new DataResourceJeiIngredient(stack);
    }
}
