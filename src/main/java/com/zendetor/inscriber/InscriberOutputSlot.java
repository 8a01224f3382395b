/*
 * Output slot whose removals are bounded by the requested amount, a caller limit and one max-size
 * stack, whichever is smallest.
 */
package com.zendetor.inscriber;

import appeng.api.inventories.InternalInventory;
import appeng.client.gui.Icon;
import appeng.menu.slot.OutputSlot;

import java.util.Optional;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class InscriberOutputSlot extends OutputSlot {
    public InscriberOutputSlot(InternalInventory inventory, int slot, Icon icon) {
        super(inventory, slot, icon);
    }

    public Optional<ItemStack> tryRemove(int requested, int limit, Player player) {
        if (!mayPickup(player) || requested <= 0 || limit <= 0) return Optional.empty();
        var taken = remove(Math.min(requested, Math.min(limit, getItem().getMaxStackSize())));
        if (taken.isEmpty()) return Optional.empty();
        // Once the slot is emptied, setByPlayer is called with the taken stack as the old
        // contents.
        if (!hasItem()) setByPlayer(ItemStack.EMPTY, taken);
        return Optional.of(taken);
    }
}
