/*
 * Decides whether an item stack counts as a pedestal upgrade card: the AE2 speed card, matched by
 * item, or the overload card, matched by its registry name. Empty stacks never count.
 */
package com.zendetor;

import appeng.core.definitions.AEItems;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Upgrade cards accepted by the Infusion Pedesta: AE2 speed cards and
 * overload cards.
 */
public final class InfusionUpgradeCards {
    /**
     * If no item is registered under this name, only speed cards are accepted.
     */
    private static final ResourceLocation OVERLOAD_CARD =
            ResourceLocation.fromNamespaceAndPath("ae2cs", "overload_card");

    private InfusionUpgradeCards() {}

    public static boolean accepts(ItemStack stack) {
        return !stack.isEmpty() && (stack.is(AEItems.SPEED_CARD.asItem())
                || BuiltInRegistries.ITEM.getKey(stack.getItem()).equals(OVERLOAD_CARD));
    }

    /**
     * Same name test as in accepts, without the speed card.
     */
    public static boolean isOverload(ItemStack stack) {
        return !stack.isEmpty()
                && BuiltInRegistries.ITEM.getKey(stack.getItem()).equals(OVERLOAD_CARD);
    }
}
