/*
 * Wraps an upgrade inventory so that the multiplication card is hidden from it. The card cannot be
 * inserted and is reported as neither installed nor installable, while every other call goes
 * straight to the delegate. Stored contents, size, saving and change notifications therefore stay
 * those of the wrapped inventory.
 */
package com.zendetor.inscriber;

import appeng.api.upgrades.IUpgradeInventory;

import com.zendetor.production.MultiplicationUpgrade;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public record InscriberUpgradeInventory(IUpgradeInventory delegate) implements IUpgradeInventory {
    /**
     * Builds a one-item stack from the ItemLike so the stack-based card check can be reused for
     * item queries.
     */
    private static boolean multiplication(ItemLike item) {
        return MultiplicationUpgrade.isCard(new ItemStack(item));
    }

    @Override
    public ItemLike getUpgradableItem() {
        return delegate.getUpgradableItem();
    }

    @Override
    public int size() {
        return delegate.size();
    }

    @Override
    public int getSlotLimit(int slot) {
        return delegate.getSlotLimit(slot);
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        return delegate.getStackInSlot(slot);
    }

    @Override
    public void setItemDirect(int slot, ItemStack stack) {
        delegate.setItemDirect(slot, stack);
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        // Rejecting the card before asking the delegate keeps it out of every slot.
        return !MultiplicationUpgrade.isCard(stack) && delegate.isItemValid(slot, stack);
    }

    @Override
    public int getInstalledUpgrades(ItemLike item) {
        // The card reports 0 here even if the delegate holds one.
        return multiplication(item) ? 0 : delegate.getInstalledUpgrades(item);
    }

    @Override
    public int getMaxInstalled(ItemLike item) {
        return multiplication(item) ? 0 : delegate.getMaxInstalled(item);
    }

    @Override
    public void readFromNBT(CompoundTag tag, String name, HolderLookup.Provider lookup) {
        delegate.readFromNBT(tag, name, lookup);
    }

    @Override
    public void writeToNBT(CompoundTag tag, String name, HolderLookup.Provider lookup) {
        delegate.writeToNBT(tag, name, lookup);
    }

    @Override
    public void sendChangeNotification(int slot) {
        delegate.sendChangeNotification(slot);
    }
}
