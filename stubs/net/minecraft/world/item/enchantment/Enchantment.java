// Stand-in for Minecraft's Enchantment: a data-driven enchantment (name, items it fits, max level, exclusions).
package net.minecraft.world.item.enchantment;

import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Entries of the enchantment registry that the server's registry access holds; the host and tests
 * fill it, like the game's data packs.
 */
public record Enchantment(Component description, TagKey<Item> supportedItems, int maxLevel,
                          Set<ResourceKey<Enchantment>> exclusiveSet) {
    public int getMaxLevel() {
        return maxLevel;
    }

    /**
     * Here the supported items are named only by an item tag, while Minecraft's enchantment
     * definition holds a holder set, which may also list items directly.
     */
    public boolean isSupportedItem(ItemStack stack) {
        return stack.is(supportedItems);
    }

    /** Two different enchantments fit together unless either excludes the other. */
    public static boolean areCompatible(Holder<Enchantment> first, Holder<Enchantment> second) {
        if (first.equals(second)) return false;
        return !excludes(first, second) && !excludes(second, first);
    }

    private static boolean excludes(Holder<Enchantment> holder, Holder<Enchantment> other) {
        return other.unwrapKey().map(key -> holder.value().exclusiveSet().contains(key)).orElse(false);
    }
}
