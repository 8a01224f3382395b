// Stand-in for FTB Quests' ItemMatchingSystem: knows which items are item filters and how they match.
package dev.ftb.mods.ftbquests.integration.item_filtering;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiPredicate;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public enum ItemMatchingSystem {
    INSTANCE;

    private final Map<Item, BiPredicate<ItemStack, ItemStack>> filters = new HashMap<>();

    /** A filter mod (or a test) names its filter item and how a filter stack accepts a stack. */
    public void registerFilter(Item filterItem, BiPredicate<ItemStack, ItemStack> matcher) {
        filters.put(filterItem, matcher);
    }

    public boolean isItemFilter(ItemStack stack) {
        return !stack.isEmpty() && filters.containsKey(stack.getItem());
    }

    public boolean doesItemMatch(ItemStack filter, ItemStack stack) {
        var matcher = filters.get(filter.getItem());
        return matcher != null && matcher.test(filter, stack);
    }
}
