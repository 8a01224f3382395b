// Stand-in for Mekanism's ChemicalStackIngredient: a chemical and the amount a recipe needs.
package mekanism.api.recipes.ingredients;

import java.util.List;

import mekanism.api.chemical.ChemicalStack;

public final class ChemicalStackIngredient {
    private final ChemicalStack chemical;

    private ChemicalStackIngredient(ChemicalStack chemical) {
        this.chemical = chemical;
    }

    public static ChemicalStackIngredient of(ChemicalStack chemical) {
        return new ChemicalStackIngredient(chemical.copy());
    }

    public boolean testType(ChemicalStack stack) {
        return !stack.isEmpty() && stack.getChemical() == chemical.getChemical();
    }

    public long getNeededAmount(ChemicalStack stack) {
        return testType(stack) ? chemical.getAmount() : 0L;
    }

    /** The stacks the ingredient stands for (JEI display). */
    public List<ChemicalStack> getRepresentations() {
        return chemical.isEmpty() ? List.of() : List.of(chemical.copy());
    }

    public boolean hasNoMatchingInstances() {
        return chemical.isEmpty();
    }
}
