/*
 * Builds the container menu for the world-interaction machine over a sixteen-slot machine
 * container and ten synced data values. Those values drive the machine slot limits, the per-input
 * lock, auto-export, output sides, effects and progress, so the block entity's settings steer both
 * the server and client copies. A per-menu configuration flag switches the view: while it is set,
 * every slot reports inactive and clicks, drags and shift-clicks are refused. Button ids from the
 * screen arrive in clickMenuButton, which changes data values and then broadcasts them.
 */
package com.zendetor;

import com.zendetor.processing.AltarTransfers;
import com.zendetor.world.WorldInteractionItems;

import java.util.Optional;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Menu for the world-interaction machine.
 * <p>
 * Slot layout:
 * <pre>
 *  0..8   machine input slots
 *  9..11  read-only output slots
 * 12..38  player inventory
 * 39..47  player hotbar
 * 48..51  speed-upgrade slots
 * </pre>
 */
public final class WorldInteractionMenu extends AbstractContainerMenu {
    public static final int INPUT_X = 80;
    public static final int INPUT_Y = 9;
    public static final int RESULT_Y = 53;
    public static final int FIRST_STAGE_X = 44;
    public static final int SECOND_STAGE_X = 80;
    public static final int RESULT_X = 116;

    /**
     * Slot index ranges are half-open, so PLAYER_END equals UPGRADE_START and player slots are
     * 12..47.
     */
    public static final int PLAYER_START = 12;
    public static final int HOTBAR_START = 39;
    public static final int PLAYER_END = 48;
    public static final int UPGRADE_START = 48;
    public static final int UPGRADE_COUNT = 4;
    /**
     * Data indices used here: 0 auto-export flag, 1 output-side bit mask, 2 and 3 progress and its
     * maximum, 4 one-based number of an input slot that refuses placing and taking, 5
     * effects-disabled flag, 6–7 input slot limit and 8–9 output slot limit as 16-bit halves.
     */
    public static final int DATA_COUNT = 10;
    public static final int MAIN_PAGE = 100;
    public static final int CONFIG_PAGE = 101;
    public static final int TOGGLE_EFFECTS = 102;
    static final int EFFECTS_DISABLED_DATA = 5;

    private final Container machine;
    private final ContainerData data;
    /**
     * Kept per menu instance rather than in the data slots, so server and client each track it:
     * the server changes it through buttons and the client through setConfigurationOpen.
     */
    private boolean configurationOpen;

    /**
     * Client-side machine container with sixteen slots and no stack cap, so large synced counts
     * are not clipped by the container's limit.
     */
    private static final class ClientInventory extends SimpleContainer {
        private ClientInventory() { super(16); }
        @Override
        public int getMaxStackSize() { return Integer.MAX_VALUE; }
        @Override
        public int getMaxStackSize(ItemStack stack) { return Integer.MAX_VALUE; }
    }

    /**
     * Client constructor: without a block entity the data falls back to a fresh
     * SimpleContainerData, which the server sync fills.
     */
    public WorldInteractionMenu(int id, Inventory inventory) {
        this(id, inventory, new ClientInventory());
    }

    public WorldInteractionMenu(int id, Inventory inventory, Container machine) {
        super(ModMenus.AE_WORLD_INTERACTION_MACHINE.get(), id);
        this.machine = machine;
        data = machine instanceof WorldInteractionBlockEntity worldInteraction
                ? worldInteraction.getSettings()
                : new SimpleContainerData(DATA_COUNT);
        // Fails if the container has fewer than sixteen slots or the data fewer than ten values;
        // addDataSlots makes those values sync to the client.
        checkContainerSize(machine, 16);
        checkContainerDataCount(data, DATA_COUNT);
        addDataSlots(data);

        for (int i = 0; i < 9; i++) {
            int input = i;
            // Inputs form a 3x3 grid from (40, 22) at 18 px spacing; for example i=5 sits in
            // column 2, row 1, at (76, 40).
            addSlot(new PageSlot(machine, i, 40 + 18 * (i % 3), 22 + 18 * (i / 3)) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    // An input is frozen when data value 4 equals its one-based index: a value of
                    // 3 locks slot 2, and 0 locks none.
                    return data.get(4) != input + 1 && super.mayPlace(stack);
                }
                @Override
                public boolean mayPickup(Player player) {
                    return data.get(4) != input + 1 && super.mayPickup(player);
                }
            });
        }
        // Output slots refuse all placement but can still be emptied by the player.
        for (int i = 9; i < 12; i++) addSlot(new PageSlot(machine, i, 125, 22 + 18 * (i - 9)) {
            @Override public boolean mayPlace(ItemStack stack) { return false; }
        });

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Player inventory indices 9..35 are the three main rows, and hotbar indices 0..8
                // follow, giving menu slots 12..38 and 39..47.
                addSlot(new PageSlot(inventory, col + row * 9 + 9, 8 + col * 18, 100 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) addSlot(new PageSlot(inventory, col, 8 + col * 18, 158));
        for (int i = 12; i < 16; i++) {
            addSlot(new PageSlot(machine, i, 180, 5 + (i - 12) * 18) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    // Upgrade slots accept only items with a non-zero speed step count, hold one
                    // each and skip the base container's placement check.
                    return isActive() && WorldInteractionItems.speedSteps(stack) != 0;
                }

                @Override
                public int getMaxStackSize() { return 1; }
            });
        }
        // Paired with stopOpen in removed.
        machine.startOpen(inventory.player);
    }

    // Slot limits are synced as two 16-bit halves; zero means the item's normal limit.
    private int slotLimit(int slot, ItemStack stack) {
        // Machine slots 12..15 (upgrades) are fixed at one. Inputs read values 6–7 and outputs
        // 8–9; for example a low half of 0 and a high half of 1 give 65536, while both zero fall
        // back to min(64, item max).
        if (slot >= 12) return 1;
        int low = slot < 9 ? 6 : 8;
        int limit = (data.get(low) & 0xffff) | ((data.get(low + 1) & 0xffff) << 16);
        return limit == 0 ? Math.min(64, stack.getMaxStackSize()) : limit;
    }

    /**
     * Every slot in this menu uses this class, so the configuration flag hides and locks all of
     * them, and machine slots take their cap from slotLimit instead of the container.
     */
    private class PageSlot extends Slot {
        PageSlot(Container container, int index, int x, int y) { super(container, index, x, y); }
        @Override public boolean isActive() { return !configurationOpen; }
        @Override public boolean mayPlace(ItemStack stack) { return isActive() && super.mayPlace(stack); }
        @Override public boolean mayPickup(Player player) { return isActive() && super.mayPickup(player); }
        @Override public int getMaxStackSize() { return container == machine ? slotLimit(getContainerSlot(), ItemStack.EMPTY) : super.getMaxStackSize(); }
        @Override public int getMaxStackSize(ItemStack stack) { return container == machine ? slotLimit(getContainerSlot(), stack) : super.getMaxStackSize(stack); }
        @Override public ItemStack safeInsert(ItemStack stack, int amount) {
            // Returns the carried stack unchanged once the slot holds at least its limit for that
            // item.
            return !getItem().isEmpty() && getItem().getCount() >= getMaxStackSize(stack) ? stack : super.safeInsert(stack, amount);
        }
        /**
         * A single take never exceeds the item's normal stack size, so a slot holding 500 of a
         * 64-stack item hands out at most 64 per take.
         */
        @Override public ItemStack remove(int amount) { return super.remove(Math.min(amount, getItem().getMaxStackSize())); }

        @Override
        public Optional<ItemStack> tryRemove(int amount, int max, Player player) {
            if (!mayPickup(player) || amount <= 0 || max <= 0) return Optional.empty();
            ItemStack taken = remove(Math.min(amount, max));
            if (taken.isEmpty()) return Optional.empty();
            if (!hasItem()) setByPlayer(ItemStack.EMPTY, taken);
            return Optional.of(taken);
        }
    }

    public boolean autoExport() { return data.get(0) != 0; }
    public boolean effectsDisabled() { return data.get(EFFECTS_DISABLED_DATA) != 0; }
    public boolean isOutputSideEnabled(InfusionOutputSide side) {
        return (data.get(1) & side.mask()) != 0;
    }
    public float progress() {
        int max = data.get(3);
        // Example: data 2 = 30 and data 3 = 120 give 0.25; a zero or negative maximum shows no
        // progress.
        return max > 0 ? Math.clamp((float) data.get(2) / max, 0f, 1f) : 0f;
    }
    public void setConfigurationOpen(boolean open) { configurationOpen = open; }
    @Override public boolean stillValid(Player player) { return machine.stillValid(player); }
    @Override public void broadcastChanges() {
        // Configuration requires auto-export, so when data 0 reads zero the flag is cleared before
        // syncing, whichever side changed it.
        if (!autoExport()) configurationOpen = false;
        super.broadcastChanges();
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Only server-side, non-spectator players whose open menu is this one can press buttons.
        if (player.level().isClientSide || player.isSpectator() || player.containerMenu != this || !stillValid(player)) return false;
        if (id == MAIN_PAGE || id == CONFIG_PAGE) {
            // Id 101 opens configuration only while auto-export is on; id 100 returns to the main
            // page.
            if (id == CONFIG_PAGE && !autoExport()) return false;
            configurationOpen = id == CONFIG_PAGE;
        } else if (id == 0) {
            // Id 0 flips auto-export, and switching it off also leaves configuration.
            data.set(0, autoExport() ? 0 : 1);
            if (!autoExport()) configurationOpen = false;
        } else if (id == TOGGLE_EFFECTS) {
            // The effects toggle (102) works only from the main page.
            if (configurationOpen) return false;
            data.set(EFFECTS_DISABLED_DATA, effectsDisabled() ? 0 : 1);
        } else {
            // Any other id must map to an output side and is accepted only on the configuration
            // page with auto-export on. XOR flips that side's bit, so mask 0b0100 over 0b0101
            // gives 0b0001.
            InfusionOutputSide side = InfusionOutputSide.fromButtonId(id);
            if (side == null || !configurationOpen || !autoExport()) return false;
            data.set(1, data.get(1) ^ side.mask());
        }
        broadcastChanges();
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Shift-click does nothing while configuring or for an out-of-range index.
        if (configurationOpen || index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (!slot.hasItem() || !slot.mayPickup(player)) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack before = stack.copy();
        if (index >= PLAYER_START && index < UPGRADE_START) {
            // From player slots, speed cards go to the upgrade slots; other items try inputs 0..8
            // and, if that move returns false, shift between the main rows and the hotbar.
            if (WorldInteractionItems.speedSteps(stack) > 0) AltarTransfers.move(stack, slots.subList(UPGRADE_START, UPGRADE_START + UPGRADE_COUNT));
            else if (!AltarTransfers.move(stack, slots.subList(0, 9))) {
                AltarTransfers.move(stack, index < HOTBAR_START ? slots.subList(HOTBAR_START, PLAYER_END) : slots.subList(PLAYER_START, HOTBAR_START));
            }
        } else AltarTransfers.move(stack, slots.subList(PLAYER_START, PLAYER_END).reversed());
        // Returning EMPTY when nothing moved stops vanilla's shift-click loop, which repeats while
        // the result is non-empty and matches the slot's item.
        if (stack.getCount() == before.getCount()) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        slot.onTake(player, stack);
        return before;
    }

    @Override
    public void clicked(int index, int button, ClickType type, Player player) {
        if (configurationOpen) return;
        if (index >= 0 && index < slots.size() && (type == ClickType.SWAP || type == ClickType.CLONE)) {
            Slot slot = slots.get(index);
            // Swap and clone are ignored on a machine slot holding more than the item's normal max
            // stack.
            if (slot.container == machine && slot.getItem().getCount() > slot.getItem().getMaxStackSize()) return;
        }
        super.clicked(index, button, type, player);
    }

    /**
     * Drag spreading skips output slots 9..11.
     */
    @Override public boolean canDragTo(Slot slot) { return slot.isActive() && (slot.index < 9 || slot.index >= PLAYER_START) && super.canDragTo(slot); }
    @Override public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) { return slot.isActive() && super.canTakeItemForPickAll(stack, slot); }
    @Override public void removed(Player player) { super.removed(player); machine.stopOpen(player); }
}
