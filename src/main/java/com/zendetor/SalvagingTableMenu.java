/*
 * Runs the salvaging table's container menu, which lays out 12 input slots, 6 take-only output
 * slots and the 36 player inventory slots, and syncs six settings values plus a per-viewer
 * ownership flag. A configuration page hides every slot and blocks clicks, shift-moves, drags and
 * pick-all while it is open. It can only open while auto-export is on, and broadcastChanges closes
 * it whenever auto-export is off. On the server, button ids 110–114 go to the block entity's
 * action, id 0 toggles auto-export, and output-side ids flip bits in data value 1. The constructor
 * calls startOpen on the container, and removed calls stopOpen.
 */
package com.zendetor;

import com.zendetor.processing.AltarTransfers;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class SalvagingTableMenu extends AbstractContainerMenu {

    /**
     * Menu slot ranges: 0–11 input, 12–17 output, 18–44 main inventory and 45–53 hotbar, with
     * PLAYER_END exclusive.
     */
    public static final int PLAYER_START = 18;
    public static final int HOTBAR_START = 45;
    public static final int PLAYER_END = 54;
    public static final int DATA_COUNT = 6;
    public static final int MAIN_PAGE = 100;
    public static final int CONFIG_PAGE = 101;

    private final Container machine;
    private final ContainerData data;
    private boolean configurationOpen;
    private boolean own;

    public boolean allowsInput() {
        return this.data.get(5) != 0;
    }

    public boolean owns() {
        return own;
    }

    /**
     * Option n reads data index n + 2, so option 1 reads index 3.
     */
    public boolean option(int option) {
        return this.data.get(option + 2) != 0;
    }

    public SalvagingTableMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, new SimpleContainer(18));
    }

    public SalvagingTableMenu(int containerId, Inventory inventory, Container machine) {
        super(ModMenus.AE_SALVAGING_TABLE.get(), containerId);
        this.machine = machine;
        // A block entity shares its own settings object; any other container gets a local array
        // that the synced data slots fill in.
        this.data = machine instanceof SalvagingTableBlockEntity table ? table.getSettings() : new SimpleContainerData(DATA_COUNT);
        checkContainerSize(machine, 18);
        checkContainerDataCount(this.data, DATA_COUNT);
        addDataSlots(this.data);
        // The extra data slot reports ownership for this viewer. A block-entity-backed menu
        // computes it live, while any other menu stores whatever value is synced in and mirrors it
        // into own for owns().
        this.addDataSlot(new DataSlot() {
            private int local;

            @Override
            public int get() {
                return machine instanceof SalvagingTableBlockEntity be ? be.owns(inventory.player) ? 1 : 0 : local;
            }

            @Override
            public void set(int value) {
                local = value;
                own = value != 0;
            }
        });
        // Inputs are a grid 4 columns wide and 3 rows high, 18 pixels apart; for example, i = 5
        // gives column 1, row 1, at (34, 29).
        for (var i = 0; i < 12; i++) {
            this.addSlot(new PageSlot(machine, i,
                    16 + 18 * (i % 4), 11 + 18 * (i / 4)));
        }
        // Outputs are a grid 2 columns wide, and mayPlace is always false here, so players can
        // only take from them.
        for (var i = 0; i < 6; i++) {
            this.addSlot(new PageSlot(machine, i + 12,
                    126 + 18 * (i % 2), 11 + 18 * (i / 2)) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return false;
                }
            });
        }
        for (var row = 0; row < 3; row++) {
            for (var col = 0; col < 9; col++) {
                // Container index col + row * 9 + 9 skips the hotbar's indices 0–8, so row 0
                // starts at inventory index 9.
                this.addSlot(new PageSlot(inventory, col + row * 9 + 9,
                        8 + col * 18, 100 + row * 18));
            }
        }
        for (var col = 0; col < 9; col++) {
            this.addSlot(new PageSlot(inventory, col, 8 + col * 18, 158));
        }
        machine.startOpen(inventory.player);
    }

    private class PageSlot extends Slot {

        PageSlot(Container container, int index, int x, int y) {
            super(container, index, x, y);
        }

        @Override
        public boolean isActive() {
            // Every slot of this menu turns inactive while the configuration page is open, which
            // also blocks placing and picking up below.
            return !configurationOpen;
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return isActive() && super.mayPlace(stack);
        }

        @Override
        public boolean mayPickup(Player player) {
            return isActive() && super.mayPickup(player);
        }
    }

    public boolean autoExport() {
        return data.get(0) != 0;
    }

    public boolean isOutputSideEnabled(InfusionOutputSide side) {
        return (data.get(1) & side.mask()) != 0;
    }

    public void setConfigurationOpen(boolean open) {
        this.configurationOpen = open;
    }

    @Override
    public boolean stillValid(Player player) {
        return machine.stillValid(player);
    }

    @Override
    public void broadcastChanges() {
        // Runs before each sync so that the configuration page never stays open once auto-export
        // has been switched off by any path.
        if (!autoExport()) {
            configurationOpen = false;
        }

        super.broadcastChanges();
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Only a server-side, non-spectator player whose open menu is this one and who can still
        // use the table may press buttons.
        if (player.level().isClientSide
                || player.isSpectator()
                || player.containerMenu != this
                || !stillValid(player)) {
            return false;
        }

        if (id >= 110 && id <= 114) {
            // Actions run only from the main page with an empty cursor and only against a real
            // block entity; the result is whatever the block entity's action reports.
            if (!configurationOpen
                    && getCarried().isEmpty()
                    && machine instanceof SalvagingTableBlockEntity be
                    && player instanceof ServerPlayer sp) {
                boolean changed = be.action(sp, id);
                broadcastChanges();
                return changed;
            }
            return false;
        }

        if (id == MAIN_PAGE || id == CONFIG_PAGE) {
            if (id == CONFIG_PAGE && !autoExport()) {
                return false;
            }
            configurationOpen = id == CONFIG_PAGE;
            broadcastChanges();
            return true;
        }

        if (id == 0) {
            // Flips auto-export, and then the new value is read to close the configuration page
            // when it has just been turned off.
            data.set(0, autoExport() ? 0 : 1);
            if (!autoExport()) {
                configurationOpen = false;
            }
            broadcastChanges();
            return true;
        }

        // Any remaining id must map to an output side and only counts while the configuration page
        // is open. XOR toggles that side's bit, so pressing the same side twice restores the mask.
        var side = InfusionOutputSide.fromButtonId(id);
        if (side == null || !configurationOpen || !autoExport()) {
            return false;
        }

        data.set(1, data.get(1) ^ side.mask());
        broadcastChanges();
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (configurationOpen || index < 0 || index >= slots.size()) {
            return ItemStack.EMPTY;
        }

        var slot = slots.get(index);
        if (!slot.hasItem() || !slot.mayPickup(player)) {
            return ItemStack.EMPTY;
        }

        var stack = slot.getItem();
        var copy = stack.copy();
        // Items from machine slots go to the player's inventory through a reversed list, so the
        // hotbar slots come first in it.
        if (index < PLAYER_START || index >= PLAYER_END) {
            AltarTransfers.move(stack, slots.subList(PLAYER_START, PLAYER_END).reversed());
        } else if (!AltarTransfers.move(stack, slots.subList(0, 12))) {
            AltarTransfers.move(stack, index < HOTBAR_START
                    ? slots.subList(HOTBAR_START, PLAYER_END)
                    : slots.subList(PLAYER_START, HOTBAR_START));
        }

        // An unchanged count means nothing moved, and returning EMPTY reports that to the caller.
        if (stack.getCount() == copy.getCount()) {
            return ItemStack.EMPTY;
        }

        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        // The slot is updated before onTake, and the returned copy holds the stack as it was
        // before the move.
        slot.onTake(player, stack);
        return copy;
    }

    @Override
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        // Every click is dropped while the configuration page is shown, because its slots are
        // hidden.
        if (configurationOpen) {
            return;
        }
        super.clicked(slotId, button, clickType, player);
    }

    @Override
    public boolean canDragTo(Slot slot) {
        return slot.isActive() && super.canDragTo(slot);
    }

    @Override
    public boolean canTakeItemForPickAll(ItemStack carried, Slot slot) {
        return slot.isActive() && super.canTakeItemForPickAll(carried, slot);
    }

    @Override
    public void removed(Player player) {
        // Pairs with the startOpen call in the constructor.
        super.removed(player);
        machine.stopOpen(player);
    }
}
