// Stand-in for com.moakiee.ae2lt.lightning.CountedIngredient (skeleton: members are added from the mod's callers).
package com.moakiee.ae2lt.lightning;

public class CountedIngredient {
}
