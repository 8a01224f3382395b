// Stand-in for de.ellpeck.actuallyadditions.mod.crafting.LaserRecipe (skeleton: members are added from the mod's callers).
package de.ellpeck.actuallyadditions.mod.crafting;

public class LaserRecipe {
}
