// Stand-in for com.moakiee.ae2lt.machine.crystalcatalyzer.recipe.CrystalCatalyzerRecipe (skeleton: members are added from the mod's callers).
package com.moakiee.ae2lt.machine.crystalcatalyzer.recipe;

public class CrystalCatalyzerRecipe {
}
