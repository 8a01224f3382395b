// Stand-in for AE2's AppEngInternalInventory: item slots with a per-slot limit and filter that tell their host about changes.
package appeng.util.inv;

import appeng.api.inventories.BaseInternalInventory;
import appeng.util.inv.filter.IAEItemFilter;

import java.util.Arrays;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

public class AppEngInternalInventory extends BaseInternalInventory {
    private final InternalInventoryHost host;
    private final ItemStack[] stacks;
    private final int[] maxStack;
    private IAEItemFilter filter;

    public AppEngInternalInventory(InternalInventoryHost host, int size, int maxStack, IAEItemFilter filter) {
        this.host = host;
        this.stacks = new ItemStack[size];
        Arrays.fill(stacks, ItemStack.EMPTY);
        this.maxStack = new int[size];
        Arrays.fill(this.maxStack, maxStack);
        this.filter = filter;
    }

    public AppEngInternalInventory(InternalInventoryHost host, int size, int maxStack) {
        this(host, size, maxStack, null);
    }

    public AppEngInternalInventory(InternalInventoryHost host, int size) {
        this(host, size, 64);
    }

    public AppEngInternalInventory(int size) {
        this(null, size);
    }

    public void setFilter(IAEItemFilter filter) {
        this.filter = filter;
    }

    public void setMaxStackSize(int slot, int size) {
        maxStack[slot] = size;
    }

    public InternalInventoryHost getHost() {
        return host;
    }

    @Override
    public int size() {
        return stacks.length;
    }

    @Override
    public int getSlotLimit(int slot) {
        return maxStack[slot];
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        return stacks[slot];
    }

    @Override
    public void setItemDirect(int slot, ItemStack stack) {
        stacks[slot] = stack == null ? ItemStack.EMPTY : stack;
        notifyHost(slot);
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        if (slot < 0 || slot >= stacks.length) return false;
        return filter == null || filter.allowInsert(this, slot, stack);
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (!isItemValid(slot, stack)) return stack;
        return super.insertItem(slot, stack, simulate);
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        if (filter != null && !filter.allowExtract(this, slot, amount)) return ItemStack.EMPTY;
        return super.extractItem(slot, amount, simulate);
    }

    /** setItemDirect already told the host. */
    @Override
    public void sendChangeNotification(int slot) {
    }

    private void notifyHost(int slot) {
        if (host == null || host.isClientSide()) return;
        host.onChangeInventory(this, slot);
        host.saveChangedInventory(this);
    }

    public void writeToNBT(CompoundTag data, String name, HolderLookup.Provider registries) {
        ListTag items = new ListTag();
        for (int slot = 0; slot < stacks.length; slot++) {
            if (stacks[slot].isEmpty()) continue;
            CompoundTag entry = new CompoundTag();
            entry.putInt("Slot", slot);
            entry.put("Item", stacks[slot].save(registries));
            items.add(entry);
        }
        if (items.isEmpty()) data.remove(name);
        else data.put(name, items);
    }

    public void readFromNBT(CompoundTag data, String name, HolderLookup.Provider registries) {
        Arrays.fill(stacks, ItemStack.EMPTY);
        if (!data.contains(name, Tag.TAG_LIST)) return;
        for (Tag raw : data.getList(name, Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) raw;
            int slot = entry.getInt("Slot");
            if (slot >= 0 && slot < stacks.length) stacks[slot] = ItemStack.parseOptional(registries, entry.getCompound("Item"));
        }
    }
}
