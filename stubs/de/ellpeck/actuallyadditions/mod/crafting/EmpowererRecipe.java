// Stand-in for de.ellpeck.actuallyadditions.mod.crafting.EmpowererRecipe (skeleton: members are added from the mod's callers).
package de.ellpeck.actuallyadditions.mod.crafting;

public class EmpowererRecipe {
}
