// Stand-in for net.neoforged.neoforge.common.crafting.SizedIngredient (skeleton: members are added from the mod's callers).
package net.neoforged.neoforge.common.crafting;

public class SizedIngredient {
}
