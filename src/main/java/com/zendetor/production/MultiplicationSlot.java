/*
 * A menu slot bound to index 0 of a multiplication upgrade container, either the host's real one
 * or a detached placeholder. The supplied condition is checked on every call, so the slot can
 * appear, disappear, accept items or refuse them while the menu stays open. Placement additionally
 * defers to the container's canPlaceItem rule.
 */
package com.zendetor.production;

import java.util.function.BooleanSupplier;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** Menu slot for the multiplication card: one card at a time, shown while its condition holds. */
public final class MultiplicationSlot extends Slot {
    /**
     * Evaluated on each isActive, mayPlace and mayPickup call, never cached.
     */
    private final BooleanSupplier active;

    /**
     * The owner's own card slot when it is a MultiplicationHost. Any other owner, such as the
     * placeholder container of a client-side menu, gets a detached one-slot card holder.
     */
    public MultiplicationSlot(Object owner, int x, int y, BooleanSupplier active) {
        super(owner instanceof MultiplicationHost host ? host.multiplicationUpgrade() : new MultiplicationUpgrade(null), 0, x, y);
        this.active = active;
    }

    @Override
    public boolean isActive() {
        return active.getAsBoolean();
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        // The upgrade accepts only the card, and only while no linked machine holds one.
        return isActive() && container.canPlaceItem(0, stack);
    }

    @Override
    public boolean mayPickup(Player player) {
        // An inactive slot refuses pickup even when it holds a card, which keeps a hidden card in
        // place.
        return isActive() && super.mayPickup(player);
    }
}
