// Stand-in for NeoForge's IItemStackExtension: extra ItemStack queries (ItemStack implements this interface).
package net.neoforged.neoforge.common.extensions;

import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

public interface IItemStackExtension {
    /** The level of the enchantment on this stack, 0 when absent. */
    default int getEnchantmentLevel(Holder<Enchantment> enchantment) {
        return EnchantmentHelper.getEnchantmentsForCrafting((ItemStack) this).getLevel(enchantment);
    }

    /** The component types below may be given as suppliers (registry holders), as mods keep them. */
    default boolean has(Supplier<? extends DataComponentType<?>> type) {
        return ((ItemStack) this).has(type.get());
    }

    default <T> T get(Supplier<? extends DataComponentType<? extends T>> type) {
        return ((ItemStack) this).get(type.get());
    }

    default <T> T set(Supplier<? extends DataComponentType<? super T>> type, T value) {
        return ((ItemStack) this).set(type.get(), value);
    }
}
