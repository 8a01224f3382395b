// Stand-in for net.minecraft.world.item.crafting.ShapelessRecipe (skeleton: members are added from the mod's callers).
package net.minecraft.world.item.crafting;

public class ShapelessRecipe {
    public static class Serializer {
    }
}
