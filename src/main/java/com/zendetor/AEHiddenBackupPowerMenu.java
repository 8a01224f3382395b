/*
 * Lays out the backup power menu: one cell slot backed by the machine container, followed by the
 * player's main inventory and hotbar. Shift-clicks go through quickMoveStack, which picks the
 * target range from the slot index. The container is told when the menu opens and closes, through
 * startOpen and stopOpen.
 */
package com.zendetor;

import com.zendetor.power.HiddenPowerCell;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** Menu slots: 0 the FE storage cell, 1..27 main inventory, 28..36 hotbar. */
public final class AEHiddenBackupPowerMenu extends AbstractContainerMenu {
    /**
     * Kept so that stillValid and removed can ask the same container that backs slot 0.
     */
    private final Container machine;

    public AEHiddenBackupPowerMenu(int id, Inventory inventory) {
        // Client-side constructor; the cell slot is synced into an empty one-slot container.
        this(id, inventory, new SimpleContainer(1));
    }

    public AEHiddenBackupPowerMenu(int id, Inventory inventory, Container machine) {
        super(ModMenus.AE_HIDDEN_BACKUP_POWER.get(), id);
        // Fails fast if the given container has fewer than one slot, because slot 0 indexes into
        // it.
        checkContainerSize(machine, 1);
        this.machine = machine;
        addSlot(new Slot(machine, 0, 80, 42) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                // Only stacks that HiddenPowerCell accepts may be placed; shift-clicks obey this
                // too, because moveItemStackTo checks mayPlace.
                return HiddenPowerCell.accepts(stack);
            }

            @Override
            public int getMaxStackSize() {
                return 1;
            }
        });
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Inventory indices 9..35 are the main rows; for row 1, column 2 the index is 2 +
                // 9 + 9 = 20, drawn at x 44 and y 118.
                addSlot(new Slot(inventory, column + row * 9 + 9, 8 + column * 18, 100 + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            // Inventory indices 0..8 are the hotbar, drawn in one row below the main rows.
            addSlot(new Slot(inventory, column, 8 + column * 18, 158));
        }
        machine.startOpen(inventory.player);
    }

    @Override
    public boolean stillValid(Player player) {
        return machine.stillValid(player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Out-of-range indices return EMPTY instead of throwing.
        if (index < 0 || index >= slots.size()) {
            return ItemStack.EMPTY;
        }
        var slot = slots.get(index);
        if (!slot.hasItem() || !slot.mayPickup(player)) {
            return ItemStack.EMPTY;
        }
        var stack = slot.getItem();
        var original = stack.copy();
        // The cell goes back to the inventory from the hotbar end. Inventory stacks try the cell
        // slot first, then move between the main inventory and the hotbar.
        boolean moved = index == 0
                ? moveItemStackTo(stack, 1, 37, true)
                : moveItemStackTo(stack, 0, 1, false)
                        || (index < 28 ? moveItemStackTo(stack, 28, 37, false) : moveItemStackTo(stack, 1, 28, false));
        // A failed move returns EMPTY, which stops the caller from repeating the shift-click.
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

    @Override
    public void removed(Player player) {
        super.removed(player);
        machine.stopOpen(player);
    }
}
