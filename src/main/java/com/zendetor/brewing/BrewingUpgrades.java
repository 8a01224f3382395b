/*
 * Checks upgrade cards in slots 7 and 8 and turns them into a brew duration shortened from a base
 * of 400 ticks.
 */
package com.zendetor.brewing;

import com.zendetor.InfusionUpgradeCards;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public final class BrewingUpgrades {
    public static boolean isCard(ItemStack stack) {
        return InfusionUpgradeCards.accepts(stack);
    }

    /**
     * accepts never lets both slots hold the same card kind.
     */
    public static boolean accepts(Container inventory, int slot, ItemStack stack) {
        if (slot < 7 || slot > 8 || !isCard(stack)) {
            return false;
        }
        var other = inventory.getItem(slot == 7 ? 8 : 7);
        return !isCard(other) || InfusionUpgradeCards.isOverload(other) != InfusionUpgradeCards.isOverload(stack);
    }

    /**
     * Each kind counts up to four; 2 speed and 1 overload give 400 − 40 − 80 = 280 ticks, while 4
     * of each give 0, raised to 1.
     */
    public static int duration(int speed, int overload) {
        return Math.max(1,
                400 - 20 * Math.clamp(speed, 0, 4)
                        - 80 * Math.clamp(overload, 0, 4));
    }

    public static int duration(Container inventory) {
        int speed = 0;
        int overload = 0;
        for (int i = 7; i < 9; i++) {
            var stack = inventory.getItem(i);
            if (isCard(stack)) {
                if (InfusionUpgradeCards.isOverload(stack)) {
                    overload += Math.min(4, stack.getCount());
                } else {
                    speed += Math.min(4, stack.getCount());
                }
            }
        }
        return duration(speed, overload);
    }

    private BrewingUpgrades() {}
}
