// Stand-in for com.moakiee.ae2lt.machine.crystalcatalyzer.recipe.CrystalCatalyzerRecipeInput (skeleton: members are added from the mod's callers).
package com.moakiee.ae2lt.machine.crystalcatalyzer.recipe;

public class CrystalCatalyzerRecipeInput {
}
