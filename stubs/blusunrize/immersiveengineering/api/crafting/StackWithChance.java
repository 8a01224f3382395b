// Stand-in for Immersive Engineering's StackWithChance: a secondary output and its chance.
package blusunrize.immersiveengineering.api.crafting;

import net.minecraft.world.item.ItemStack;

public record StackWithChance(ItemStack stack, float chance) {
}
