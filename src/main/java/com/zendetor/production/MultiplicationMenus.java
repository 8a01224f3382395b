/*
 * Routes shift-clicks between a menu's multiplication card slot and the player's inventory, and
 * returns null for every other move so the caller handles it. The first MultiplicationSlot found
 * is the card slot. A click on that slot moves the card out, and a click on a card in the player's
 * inventory moves it in, both through AltarTransfers.move.
 */
package com.zendetor.production;

import com.zendetor.processing.AltarTransfers;

import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** Shared menu routing for shift-click between the multiplication slot and the player inventory. */
public final class MultiplicationMenus {
    private MultiplicationMenus() {
    }

    /** Returns null when the move is not handled by the multiplication slot. */
    public static ItemStack quickMove(AbstractContainerMenu menu, Player player, int index) {
        if (index < 0 || index >= menu.slots.size()) {
            return null;
        } else {
            var upgrade = menu.slots.stream().filter(MultiplicationSlot.class::isInstance).findFirst()
                    .orElse(null);
            if (upgrade == null) {
                return null;
            } else {
                var source = menu.slots.get(index);
                // When the click is not on the card slot, only a card sitting in the player's
                // inventory is handled here.
                var inward = source == upgrade;
                if (!inward && (source.container != player.getInventory() || !MultiplicationUpgrade.isCard(source.getItem()))) {
                    return null;
                } else if (!source.isActive() || !source.mayPickup(player) || !source.hasItem()) {
                    return ItemStack.EMPTY;
                } else {
                    var stack = source.getItem();
                    var before = stack.copy();
                    // Moving out of the card slot offers the player's inventory slots in reverse
                    // menu order, so the last ones are tried first.
                    var candidates = inward
                            ? menu.slots.stream().filter(slot -> slot.container == player.getInventory()).toList().reversed()
                            : List.<Slot>of(upgrade);
                    if (!AltarTransfers.move(stack, candidates)) {
                        return ItemStack.EMPTY;
                    } else {
                        // The source slot is rewritten from the same stack object that was handed
                        // to the move, and an emptied stack is stored as ItemStack.EMPTY.
                        source.setByPlayer(stack.isEmpty() ? ItemStack.EMPTY : stack);
                        source.onTake(player, stack);
                        return before;
                    }
                }
            }
        }
    }
}
