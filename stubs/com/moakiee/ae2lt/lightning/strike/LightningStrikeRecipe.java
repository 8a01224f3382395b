// Stand-in for com.moakiee.ae2lt.lightning.strike.LightningStrikeRecipe (skeleton: members are added from the mod's callers).
package com.moakiee.ae2lt.lightning.strike;

public class LightningStrikeRecipe {
}
