// Stand-in for com.moakiee.ae2lt.lightning.LightningTransformRecipe (skeleton: members are added from the mod's callers).
package com.moakiee.ae2lt.lightning;

public class LightningTransformRecipe {
}
