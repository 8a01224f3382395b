/*
 * Drives the settings screen of the protection block and mirrors the block's state through five
 * data slots. On the server it is built with the block entity; on the client the machine is null
 * and placeholder values stand in until synced. Edits arrive as button ids: two toggles, plus a
 * threshold typed as digit and suffix presses between BEGIN and APPLY and parsed by
 * ProtectionNumbers. The player's inventory slots are added too, and shift-click moves stacks
 * between main inventory and hotbar.
 */
package com.zendetor;

import com.zendetor.protection.ProtectionNumbers;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class AEContainerProtectionMenu extends AbstractContainerMenu {
    public static final int DATA_COUNT = 5;
    public static final int PROTECTION = 0;
    public static final int COLLECT = 1;
    public static final int BEGIN = 10;
    public static final int APPLY = 11;
    public static final int DIGIT = 20;
    public static final int SUFFIX = 30;

    private final AEContainerProtectionBlockEntity machine;
    private final ContainerData data;
    private StringBuilder draft;

    private boolean receivedData;

    public AEContainerProtectionMenu(int id, Inventory inventory) {
        this(id, inventory, null);
    }

    public AEContainerProtectionMenu(int id, Inventory inventory,
                                     AEContainerProtectionBlockEntity machine) {
        super(ModMenus.AE_CONTAINER_PROTECTION.get(), id);
        this.machine = machine;
        data = machine == null
                ? new SimpleContainerData(DATA_COUNT)
                : machine.settings(inventory.player);
        if (machine == null) {
            // Placeholders match the block's defaults: threshold 1024 and protection on.
            data.set(0, 1024);
            data.set(4, 1);
        }
        addDataSlots(data);
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                addSlot(new Slot(inventory, 9 + row * 9 + column, 8 + column * 18, 100 + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            addSlot(new Slot(inventory, column, 8 + column * 18, 158));
        }
    }

    /**
     * Rebuilds the threshold from its four 16-bit parts, for example slot 0 = 1024 with the others
     * 0 gives 1024.
     */
    public long threshold() {
        long result = 0;
        for (int i = 0; i < 4; i++) {
            result |= ((long) data.get(i) & 0xFFFF) << (16 * i);
        }
        return result;
    }

    public boolean protection() {
        return (data.get(4) & 1) != 0;
    }

    public boolean collect() {
        return (data.get(4) & 2) != 0;
    }

    public boolean canEdit() {
        return (data.get(4) & 4) != 0;
    }

    public boolean receivedData() {
        return receivedData;
    }

    @Override
    public void setData(int id, int value) {
        super.setData(id, value);
        // Only the flags slot marks data as received.
        if (id == 4) {
            receivedData = true;
        }
    }

    @Override public boolean stillValid(Player player) {
        // A client menu with no machine is always valid; otherwise the block must still exist in
        // the player's level within reach of 4.0.
        return machine == null || !machine.isRemoved()
                && machine.getLevel() == player.level()
                && player.canInteractWithBlock(machine.getBlockPos(), 4.0);
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Every edit requires an open, valid menu and the owner as the clicking player.
        if (machine == null || !stillValid(player) || player.containerMenu != this
                || !machine.canEdit(player)) {
            return false;
        }
        if (id == PROTECTION) {
            machine.toggleProtection();
            return true;
        }
        if (id == COLLECT) {
            machine.toggleCollection();
            return true;
        }
        if (id == BEGIN) {
            draft = new StringBuilder();
            return true;
        }
        if (id == APPLY) {
            // APPLY without a prior BEGIN fails, and the draft is cleared either way, so each
            // entry needs a fresh BEGIN.
            if (draft == null) return false;
            var parsed = ProtectionNumbers.parse(draft.toString());
            draft = null;
            if (parsed.isEmpty()) return false;
            machine.threshold(parsed.getAsLong());
            return true;
        }
        // A missing draft, or one already 20 characters long, abandons the entry; any unknown id
        // below also clears it.
        if (draft == null || draft.length() >= 20) {
            draft = null;
            return false;
        }
        if (id >= DIGIT && id < SUFFIX) {
            // Ids 20-29 append the digits 0-9, for example 27 appends '7'.
            draft.append((char) ('0' + id - DIGIT));
            return true;
        }
        if (id >= SUFFIX && id < SUFFIX + 5) {
            // Ids 30-34 append one of the suffix letters k, m, g, t or e.
            draft.append("kmgte".charAt(id - SUFFIX));
            return true;
        }
        draft = null;
        return false;
    }

    @Override
        public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= slots.size()) {
            return ItemStack.EMPTY;
        }
        var slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        var stack = slot.getItem();
        var original = stack.copy();
        // Slots 0-26 hold the main inventory and 27-35 the hotbar, so a stack moves to the other
        // group.
        var moved = index < 27
                ? moveItemStackTo(stack, 27, 36, false)
                : moveItemStackTo(stack, 0, 27, false);
        if (!moved) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        slot.onTake(player, stack);
        return original;
    }
}
