/*
 * Container menu that shows the 36 pattern slots as four rows of nine, above the player's 27
 * inventory slots and 9 hotbar slots. Menu indices are 0–35 for patterns, 36–62 for the inventory
 * and 63–71 for the hotbar. An illegal-slot mask from a LongSupplier is split into three 16-bit
 * data slots and refreshed on every broadcastChanges, and the client reads it through
 * isIllegalPattern. The shorter constructors use an empty SimpleContainer or a supplier that
 * returns 0 unless the container is a FactoryPatternBlockEntity.
 */
package com.zendetor;

import java.util.function.LongSupplier;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class FactoryPatternMenu extends AbstractContainerMenu {
    public static final int IMAGE_WIDTH = 176;
    public static final int IMAGE_HEIGHT = 186;
    public static final int SLOT_SPACING = 18;

    /**
     * Layout of menu indices: PLAYER_START 36, HOTBAR_START 63, PLAYER_END 72, used as exclusive
     * bounds in quickMoveStack.
     */
    public static final int PATTERN_SLOT_COUNT = 36;
    public static final int PLAYER_START = PATTERN_SLOT_COUNT;
    public static final int HOTBAR_START = PLAYER_START + 27;
    public static final int PLAYER_END = HOTBAR_START + 9;

    private final Container patternInventory;
    private final LongSupplier illegalSource;
    /**
     * Three 16-bit words cover 48 bits, enough for the 36 slot bits.
     */
    private final SimpleContainerData illegalSlots =
            new SimpleContainerData(3);

    public FactoryPatternMenu(int containerId, Inventory playerInventory) {
        this(containerId, playerInventory, new SimpleContainer(PATTERN_SLOT_COUNT));
    }

    public FactoryPatternMenu(int containerId, Inventory playerInventory, Container patternInventory) {
        this(ModMenus.AE_FACTORY_PATTERN.get(), containerId, playerInventory, patternInventory);
    }

    public FactoryPatternMenu(
            MenuType<FactoryPatternMenu> type,
            int containerId,
            Inventory playerInventory,
            Container patternInventory) {
        // Only a FactoryPatternBlockEntity supplies real marks. Any other container gets a
        // constant 0, so no slot reads as illegal.
        this(type, containerId, playerInventory, patternInventory,
                patternInventory instanceof FactoryPatternBlockEntity assembly
                        ? assembly::illegalPatternSlots
                        : () -> 0L);
    }

    public FactoryPatternMenu(
            MenuType<FactoryPatternMenu> type,
            int containerId,
            Inventory playerInventory,
            Container patternInventory,
            LongSupplier illegalSource) {
        super(type, containerId);
        // Throws if the container has fewer than 36 slots.
        checkContainerSize(patternInventory, PATTERN_SLOT_COUNT);
        this.patternInventory = patternInventory;
        this.illegalSource = illegalSource;
        addDataSlots(this.illegalSlots);
        // The first refresh fills the data slots before the initial sync, so marks appear without
        // waiting for a broadcast.
        refreshIllegalSlots();
        patternInventory.startOpen(playerInventory.player);

        for (int row = 0; row < 4; row++) {
            for (int column = 0; column < 9; column++) {
                // For example, row 2 column 3 gives container slot 21, drawn at x 62, y 54.
                int slot = row * 9 + column;
                this.addSlot(new Slot(
                        patternInventory,
                        slot,
                        8 + column * SLOT_SPACING,
                        SLOT_SPACING + row * SLOT_SPACING) {
                    @Override
                    public boolean mayPlace(ItemStack stack) {
                        return FactoryPatternBlockEntity.acceptsPattern(stack);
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
                // Vanilla Inventory keeps its main slots at indices 9–35 and the hotbar at 0–8;
                // the hotbar row sits at y 162.
                this.addSlot(new Slot(
                        playerInventory,
                        column + row * 9 + 9,
                        8 + column * SLOT_SPACING,
                        104 + row * SLOT_SPACING));
            }
        }
        for (int column = 0; column < 9; column++) {
            this.addSlot(new Slot(
                    playerInventory,
                    column,
                    8 + column * SLOT_SPACING,
                    162));
        }
    }

    @Override
    public boolean stillValid(Player player) {
        return this.patternInventory.stillValid(player);
    }

    private void refreshIllegalSlots() {
        long marked = this.illegalSource.getAsLong();
        for (int word = 0; word < this.illegalSlots.getCount(); word++) {
            // Word w holds bits 16w to 16w+15. Unsigned shift and masking keep each word in
            // 0–65535. Example: bit 17 set gives word 1 = 0x0002.
            this.illegalSlots.set(word, (int) (marked >>> (16 * word)) & 0xFFFF);
        }
    }

    @Override
    public void broadcastChanges() {
        refreshIllegalSlots();
        super.broadcastChanges();
    }

    // True when `slot` holds a pattern that cannot run here, using the server's last verdict.
    public boolean isIllegalPattern(int slot) {
        // Slot 17 reads word 1, bit 1. An empty slot is never reported, even if its stale bit is
        // still set.
        return slot >= 0 && slot < PATTERN_SLOT_COUNT
                && this.getSlot(slot).hasItem()
                && ((this.illegalSlots.get(slot / 16) & 0xFFFF) & (1 << (slot % 16))) != 0;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        // Pattern slots move to the player's slots, filling from the end. Player slots try the
        // pattern slots first, then move between inventory and hotbar.
        if (slotIndex < 0 || slotIndex >= this.slots.size()) {
            return ItemStack.EMPTY;
        }
        Slot slot = this.slots.get(slotIndex);
        if (!slot.hasItem() || !slot.mayPickup(player)) {
            return ItemStack.EMPTY;
        }

        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        boolean moved;
        if (slotIndex < PATTERN_SLOT_COUNT) {
            moved = this.moveItemStackTo(stack, PLAYER_START, PLAYER_END, true);
        } else {
            moved = slot.mayPlace(stack)
                    && this.moveItemStackTo(stack, 0, PATTERN_SLOT_COUNT, false);
            if (!moved) {
                moved = slotIndex < HOTBAR_START
                        ? this.moveItemStackTo(stack, HOTBAR_START, PLAYER_END, false)
                        : this.moveItemStackTo(stack, PLAYER_START, HOTBAR_START, false);
            }
        }

        // Returning EMPTY when nothing moved stops the caller from repeating the shift-click.
        if (!moved || stack.getCount() == original.getCount()) {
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
        // Pairs with the startOpen call in the constructor.
        this.patternInventory.stopOpen(player);
    }
}
