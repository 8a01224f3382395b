// Stand-in for net.neoforged.neoforge.fluids.crafting.DataComponentFluidIngredient (skeleton: members are added from the mod's callers).
package net.neoforged.neoforge.fluids.crafting;

public class DataComponentFluidIngredient {
}
