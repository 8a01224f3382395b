// Stand-in for com.moakiee.ae2lt.machine.lightningchamber.recipe.LightningSimulationRecipeService (skeleton: members are added from the mod's callers).
package com.moakiee.ae2lt.machine.lightningchamber.recipe;

public class LightningSimulationRecipeService {
}
