// Stand-in for NeoForge's SizedIngredient: an ingredient together with the count it asks for.
package net.neoforged.neoforge.common.crafting;

import net.minecraft.world.item.crafting.Ingredient;

/**
 * Any count is accepted here, unlike NeoForge, which rejects a count below 1.
 */
public record SizedIngredient(Ingredient ingredient, int count) {
}
