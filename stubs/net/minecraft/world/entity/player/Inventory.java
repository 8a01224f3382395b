// Stand-in for Minecraft's Inventory: a player's 36 main slots (9 hotbar), 4 armor slots and the off hand.
package net.minecraft.world.entity.player;

import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public static final int SELECTION_SIZE = 9;
    public static final int SLOT_OFFHAND = 40;
    public static final int NOT_FOUND_INDEX = -1;

    public final NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    private final List<NonNullList<ItemStack>> compartments = List.of(items, armor, offhand);
    public int selected;
    public final Player player;
    private int timesChanged;

    public Inventory(Player player) { this.player = player; }

    public ItemStack getSelected() { return isHotbarSlot(selected) ? items.get(selected) : ItemStack.EMPTY; }

    public static boolean isHotbarSlot(int slot) { return slot >= 0 && slot < SELECTION_SIZE; }

    public int getFreeSlot() {
        for (int i = 0; i < items.size(); i++) if (items.get(i).isEmpty()) return i;
        return NOT_FOUND_INDEX;
    }

    /** A main slot holding the same item and components with room left, the selected and off hand first. */
    public int getSlotWithRemainingSpace(ItemStack stack) {
        if (hasRemainingSpaceForItem(getItem(selected), stack)) return selected;
        if (hasRemainingSpaceForItem(getItem(SLOT_OFFHAND), stack)) return SLOT_OFFHAND;
        for (int i = 0; i < items.size(); i++) if (hasRemainingSpaceForItem(items.get(i), stack)) return i;
        return NOT_FOUND_INDEX;
    }

    private boolean hasRemainingSpaceForItem(ItemStack present, ItemStack stack) {
        return !present.isEmpty() && ItemStack.isSameItemSameComponents(present, stack) && present.isStackable()
                && present.getCount() < getMaxStackSize(present);
    }

    /** Moves as much of the stack into the inventory as fits (the stack shrinks); true if anything moved. */
    public boolean add(ItemStack stack) { return add(NOT_FOUND_INDEX, stack); }

    public boolean add(int slot, ItemStack stack) {
        if (stack.isEmpty()) return false;
        int before = stack.getCount();
        // A given slot is used only when it is empty, and then it takes the whole stack whatever
        // its size. Otherwise the stack is spread as for slot -1, whereas Minecraft's add tops up
        // only the given slot.
        if (slot >= 0 && getItem(slot).isEmpty()) {
            setItem(slot, stack.split(stack.getCount()));
            return true;
        }
        while (!stack.isEmpty()) {
            int target = getSlotWithRemainingSpace(stack);
            if (target == NOT_FOUND_INDEX) target = getFreeSlot();
            if (target == NOT_FOUND_INDEX) break;
            ItemStack present = getItem(target);
            if (present.isEmpty()) {
                setItem(target, stack.split(Math.min(stack.getCount(), getMaxStackSize(stack))));
            } else {
                int move = Math.min(stack.getCount(), getMaxStackSize(present) - present.getCount());
                present.grow(move);
                stack.shrink(move);
            }
        }
        if (stack.getCount() == before && player.hasInfiniteMaterials()) {
            stack.setCount(0);
            return true;
        }
        return stack.getCount() < before;
    }

    public void placeItemBackInInventory(ItemStack stack) { placeItemBackInInventory(stack, true); }

    /** Adds the stack to the inventory; whatever does not fit is dropped at the player. */
    public void placeItemBackInInventory(ItemStack stack, boolean sendPacket) {
        // sendPacket is ignored; in Minecraft, when it is true, each changed slot is sent to a
        // server player's client.
        add(stack);
        if (!stack.isEmpty()) player.drop(stack, false);
    }

    public boolean contains(ItemStack stack) {
        for (NonNullList<ItemStack> compartment : compartments)
            for (ItemStack present : compartment)
                if (!present.isEmpty() && ItemStack.isSameItemSameComponents(present, stack)) return true;
        return false;
    }

    private NonNullList<ItemStack> compartment(int slot) {
        if (slot < 0) return null;
        if (slot < INVENTORY_SIZE) return items;
        if (slot < INVENTORY_SIZE + 4) return armor;
        return slot == SLOT_OFFHAND ? offhand : null;
    }

    private int indexIn(int slot) {
        if (slot < INVENTORY_SIZE) return slot;
        return slot < INVENTORY_SIZE + 4 ? slot - INVENTORY_SIZE : 0;
    }

    @Override public int getContainerSize() { return items.size() + armor.size() + offhand.size(); }

    @Override
    public boolean isEmpty() {
        for (NonNullList<ItemStack> compartment : compartments)
            for (ItemStack stack : compartment) if (!stack.isEmpty()) return false;
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        NonNullList<ItemStack> list = compartment(slot);
        return list == null ? ItemStack.EMPTY : list.get(indexIn(slot));
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        NonNullList<ItemStack> list = compartment(slot);
        return list == null ? ItemStack.EMPTY : ContainerHelper.removeItem(list, indexIn(slot), amount);
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        NonNullList<ItemStack> list = compartment(slot);
        return list == null ? ItemStack.EMPTY : ContainerHelper.takeItem(list, indexIn(slot));
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        NonNullList<ItemStack> list = compartment(slot);
        if (list != null) list.set(indexIn(slot), stack);
    }

    @Override public void setChanged() { timesChanged++; }

    @Override public boolean stillValid(Player player) { return player.isAlive(); }

    @Override
    public void clearContent() {
        for (NonNullList<ItemStack> compartment : compartments)
            for (int i = 0; i < compartment.size(); i++) compartment.set(i, ItemStack.EMPTY);
    }
}
