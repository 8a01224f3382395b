package com.zendetor.energizing;

import com.zendetor.InfusionUpgradeCards;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/// Energizing-specific use of the shared [InfusionUpgradeCards] palette.
///
/// Up to four cards in the upgrade slot apply; each grants ten percent, or
/// twenty percent for Overload cards.
public final class EnergizingUpgrades {

    private EnergizingUpgrades() {
    }

    /// Whether the stack is an accepted upgrade card.
    public static boolean isCard(ItemStack stack) {
        return InfusionUpgradeCards.accepts(stack);
    }

    /// Whether [stack] may be inserted in [slot].
    public static boolean accepts(Container items, int slot, ItemStack stack) {
        // Only slot 26 is the upgrade slot. Every other slot refuses every stack, cards included.
        return slot == 26 && isCard(stack);
    }

    /// The current charge multiplier after every installed card.
    public static double multiplier(Container items) {
        ItemStack stack = items.getItem(26);
        // At most four cards count. Three Overload cards give 1.0 + 3 × 0.2 = 1.6, and six plain
        // cards give 1.4. An empty or non-card slot gives 1.0.
        return isCard(stack)
                ? 1.0 + Math.min(4,
                stack.getCount()) * (InfusionUpgradeCards.isOverload(stack) ? 0.2 : 0.1)
                : 1.0;
    }
}
