// Stand-in for net.minecraft.world.item.crafting.RecipeInput (skeleton: members are added from the mod's callers).
package net.minecraft.world.item.crafting;

public interface RecipeInput {
}
