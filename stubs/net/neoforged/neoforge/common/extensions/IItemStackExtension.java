// Stand-in for NeoForge's IItemStackExtension: extra ItemStack queries (ItemStack implements this interface).
package net.neoforged.neoforge.common.extensions;

import net.minecraft.core.Holder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

public interface IItemStackExtension {
    /** The level of the enchantment on this stack, 0 when absent. */
    default int getEnchantmentLevel(Holder<Enchantment> enchantment) {
        return EnchantmentHelper.getEnchantmentsForCrafting((ItemStack) this).getLevel(enchantment);
    }
}
