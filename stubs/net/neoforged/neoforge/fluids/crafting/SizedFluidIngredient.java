// Stand-in for net.neoforged.neoforge.fluids.crafting.SizedFluidIngredient (skeleton: members are added from the mod's callers).
package net.neoforged.neoforge.fluids.crafting;

public class SizedFluidIngredient {
}
