// Stand-in for net.minecraft.world.item.enchantment.ItemEnchantments (skeleton: members are added from the mod's callers).
package net.minecraft.world.item.enchantment;

public class ItemEnchantments {
}
