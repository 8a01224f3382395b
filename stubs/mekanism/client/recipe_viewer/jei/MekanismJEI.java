// Stand-in for Mekanism's MekanismJEI: Mekanism's JEI ingredient type for chemical stacks.
package mekanism.client.recipe_viewer.jei;

import mekanism.api.chemical.ChemicalStack;
import mezz.jei.api.ingredients.IIngredientType;

public final class MekanismJEI {
    public static final IIngredientType<ChemicalStack> TYPE_CHEMICAL =
            IIngredientType.of("mekanism:chemical_stack", ChemicalStack.class);

    private MekanismJEI() {
    }
}
