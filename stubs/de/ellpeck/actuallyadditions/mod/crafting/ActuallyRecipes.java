// Stand-in for de.ellpeck.actuallyadditions.mod.crafting.ActuallyRecipes (skeleton: members are added from the mod's callers).
package de.ellpeck.actuallyadditions.mod.crafting;

public class ActuallyRecipes {
    public static class Types {
    }
}
