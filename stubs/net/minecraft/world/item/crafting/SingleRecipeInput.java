// Stand-in for net.minecraft.world.item.crafting.SingleRecipeInput (skeleton: members are added from the mod's callers).
package net.minecraft.world.item.crafting;

public class SingleRecipeInput {
}
