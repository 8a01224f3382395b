/*
 * Menu for the pattern block, with 36 single-item pattern slots in a 4×9 grid above the 27 main
 * and 9 hotbar player slots. The shorter constructor backs the grid with an empty SimpleContainer
 * of the same size. When the menu wraps the block entity, broadcastChanges splits its illegal-slot
 * mask into three synced data slots, and isIllegalPattern reads them back. quickMoveStack moves
 * shift-clicked stacks between the grid and the player inventory.
 */
package com.zendetor;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class ReactorPatternMenu extends AbstractContainerMenu {
    public static final int IMAGE_WIDTH = 176;
    public static final int IMAGE_HEIGHT = 186;
    public static final int SLOT_SPACING = 18;
    public static final int PATTERN_SLOT_COUNT = ReactorPatternBlockEntity.SLOT_COUNT;
    /**
     * Menu slot indices: 0–35 are patterns, 36–62 are the main inventory and 63–71 are the hotbar;
     * PLAYER_END, which is 72, is exclusive.
     */
    public static final int PLAYER_START = PATTERN_SLOT_COUNT;
    public static final int HOTBAR_START = PLAYER_START + 27;
    public static final int PLAYER_END = HOTBAR_START + 9;

    private final Container patternInventory;
    // Illegal pattern slot mask, synced as three 16-bit words
    private final SimpleContainerData illegalSlots = new SimpleContainerData(3);

    public ReactorPatternMenu(int containerId, Inventory playerInventory) {
        this(containerId, playerInventory, new SimpleContainer(PATTERN_SLOT_COUNT));
    }

    public ReactorPatternMenu(int containerId, Inventory playerInventory, Container patternInventory) {
        super(ModMenus.AE_REACTORS_PATTERN.get(), containerId);
        // Throws if the container has fewer than 36 slots.
        checkContainerSize(patternInventory, PATTERN_SLOT_COUNT);
        this.patternInventory = patternInventory;
        patternInventory.startOpen(playerInventory.player);
        addDataSlots(illegalSlots);

        for (int row = 0; row < 4; row++) {
            for (int column = 0; column < 9; column++) {
                // Row-major index; for example, row 2, column 3 gives slot 21, drawn at x 62, y
                // 54.
                int slot = row * 9 + column;
                addSlot(new Slot(patternInventory, slot, 8 + column * SLOT_SPACING, 18 + row * SLOT_SPACING) {
                    @Override
                    public boolean mayPlace(ItemStack stack) {
                        return ReactorPatternBlockEntity.acceptsPattern(stack);
                    }

                    @Override
                    public int getMaxStackSize() {
                        return 1;
                    }
                });
            }
        }
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Player inventory indices 9–35 are the main rows; the hotbar (0–8) is added next,
                // so menu order matches the constants above.
                addSlot(new Slot(playerInventory, column + row * 9 + 9,
                        8 + column * SLOT_SPACING, 104 + row * SLOT_SPACING));
            }
        }
        for (int column = 0; column < 9; column++) {
            addSlot(new Slot(playerInventory, column, 8 + column * SLOT_SPACING, 162));
        }
    }

    @Override
    public boolean stillValid(Player player) {
        return patternInventory.stillValid(player);
    }

    @Override
    public void broadcastChanges() {
        // With a plain container there is no mask to compute, so the data slots keep their last
        // synced values.
        if (patternInventory instanceof ReactorPatternBlockEntity assembly) {
            var marked = assembly.illegalPatternSlots();
            for (int word = 0; word < illegalSlots.getCount(); word++) {
                // Word 0 holds slots 0–15, word 1 holds 16–31 and word 2 holds 32–47, kept to 16
                // bits each for data slot syncing. For example, slot 20 is bit 4 of word 1.
                illegalSlots.set(word, (int) ((marked >>> (word * 16)) & 0xffff));
            }
        }
        super.broadcastChanges();
    }

    public boolean isIllegalPattern(int slot) {
        // The hasItem check hides a stale bit for a slot that has since been emptied.
        return slot >= 0 && slot < PATTERN_SLOT_COUNT && getSlot(slot).hasItem()
                && (illegalSlots.get(slot / 16) & (1 << (slot % 16))) != 0;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        if (slotIndex < 0 || slotIndex >= slots.size()) return ItemStack.EMPTY;
        Slot slot = slots.get(slotIndex);
        if (!slot.hasItem() || !slot.mayPickup(player)) return ItemStack.EMPTY;

        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        boolean moved;
        // Pattern stacks go to the player inventory, filled from the end, so the hotbar is tried
        // before the main rows.
        if (slotIndex < PLAYER_START) {
            moved = moveItemStackTo(stack, PLAYER_START, PLAYER_END, true);
        } else {
            // Player stacks try the pattern grid first; if nothing moves, they shuttle between the
            // main rows and the hotbar instead.
            moved = slot.mayPlace(stack) && moveItemStackTo(stack, 0, PLAYER_START, false);
            if (!moved) {
                moved = slotIndex < HOTBAR_START
                        ? moveItemStackTo(stack, HOTBAR_START, PLAYER_END, false)
                        : moveItemStackTo(stack, PLAYER_START, HOTBAR_START, false);
            }
        }
        // An empty result tells the caller that nothing moved.
        if (!moved || stack.getCount() == original.getCount()) return ItemStack.EMPTY;
        // A fully moved source is cleared with setByPlayer; a partial move only marks the slot
        // changed.
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
        slot.onTake(player, stack);
        return original;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // Pairs with the startOpen call in the constructor.
        patternInventory.stopOpen(player);
    }
}
