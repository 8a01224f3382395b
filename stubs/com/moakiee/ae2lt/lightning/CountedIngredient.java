// Stand-in for AE2 Lightning Tech's CountedIngredient: an ingredient with the count it needs.
package com.moakiee.ae2lt.lightning;

import net.minecraft.world.item.crafting.Ingredient;

public record CountedIngredient(Ingredient ingredient, int count) {
}
