/*
 * Handles a number-key or offhand swap on an output slot that holds more than one normal stack,
 * moving one max-size stack into an empty player slot. Returning false lets other click handling
 * run, while true marks the click as consumed even when nothing moved.
 */
package com.zendetor.inscriber;

import appeng.menu.AEBaseMenu;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class InscriberOutputActions {
    private InscriberOutputActions() {}

    public static boolean swap(AEBaseMenu menu, int slotId, int button, Player player) {
        if (slotId < 0
                || slotId >= menu.slots.size()
                || !(menu.slots.get(slotId) instanceof InscriberOutputSlot slot)
                || slot.getItem().getCount() <= slot.getItem().getMaxStackSize()) return false;
        if (button < 0 || button >= 9 && button != 40 || menu.isPlayerInventorySlotLocked(40)
                || !slot.mayPickup(player)) return true;
        var inv = player.getInventory();
        // An occupied target slot is left alone rather than swapped.
        if (inv.getItem(button).isEmpty()) {
            var taken = slot.remove(slot.getItem().getMaxStackSize());
            inv.setItem(button, taken);
            slot.onTake(player, taken);
        }
        return true;
    }
}
