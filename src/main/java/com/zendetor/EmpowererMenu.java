/*
 * Runs the screen for a ten-slot machine container: five input slots, a result slot and four
 * upgrade slots, plus the player's 27 inventory and 9 hotbar slots. Five synced data values hold
 * the auto-export flag, a bitmask of enabled output sides, progress, maximum progress and an
 * effects-disabled flag. A configuration page, which is only reachable while auto-export is on,
 * deactivates every slot and blocks clicks, drags and quick moves. Server-side button presses flip
 * these settings and then broadcast the changes to the client.
 */
package com.zendetor;

import com.zendetor.empowerer.EmpowererRecipes;
import com.zendetor.grower.TimeCrystalGrowerItems;
import com.zendetor.processing.AltarTransfers;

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

public final class EmpowererMenu extends AbstractContainerMenu {
    /**
     * Entry i is the screen position of container slot i, so the order of the five pairs fixes
     * which input sits where.
     */
    private static final int[][] INPUT_POSITIONS = {
        { 61, 49 }, { 43, 49 }, { 61, 31 }, { 79, 49 }, { 61, 67 }
    };
    public static final int RESULT_X = 137;
    public static final int RESULT_Y = 49;
    /**
     * Menu slot indices run as follows: 0-4 are inputs, 5 is the result, 6-32 are the main
     * inventory, 33-41 are the hotbar and 42-45 are upgrades; PLAYER_END is exclusive and equals
     * UPGRADE_START.
     */
    public static final int PLAYER_START = 6;
    public static final int HOTBAR_START = 33;
    public static final int PLAYER_END = 42;
    public static final int UPGRADE_START = 42;
    public static final int UPGRADE_COUNT = 4;
    public static final int DATA_COUNT = 5;

    public static final int MAIN_PAGE = 100;
    public static final int CONFIG_PAGE = 101;
    public static final int TOGGLE_EFFECTS = 102;

    private final Container machine;
    private final ContainerData data;
    private boolean configurationOpen;

    public EmpowererMenu(int id, Inventory inventory) {
        this(id, inventory, new SimpleContainer(10));
    }

    public EmpowererMenu(int id, Inventory inventory, Container machine) {
        super(ModMenus.AE_EMPOWERER.get(), id);
        this.machine = machine;
        // A real Empowerer shares its own settings object, so button changes reach the machine;
        // any other container gets a local five-value store that addDataSlots keeps filled from
        // sync packets.
        data = machine instanceof EmpowererBlockEntity empowerer ? empowerer.getSettings() : new SimpleContainerData(DATA_COUNT);
        checkContainerSize(machine, 10);
        checkContainerDataCount(data, DATA_COUNT);
        addDataSlots(data);

        for (int i = 0; i < INPUT_POSITIONS.length; i++) {
            int[] position = INPUT_POSITIONS[i];
            addSlot(new PageSlot(machine, i, position[0], position[1]) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return isActive() && EmpowererRecipes.accepts(inventory.player.level(), stack);
                }
            });
        }
        addSlot(new PageSlot(machine, 5, RESULT_X, RESULT_Y) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return false;
            }
        });
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Inventory indices 9-35 are the main rows, so row 0, col 0 maps to inventory slot
                // 9 at (8, 100).
                addSlot(new PageSlot(inventory, col + row * 9 + 9, 8 + col * 18, 100 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new PageSlot(inventory, col, 8 + col * 18, 158));
        }
        for (int i = 0; i < UPGRADE_COUNT; i++) {
            // Upgrade slots use container indices 6-9 and sit in a column at x 180, 18 pixels
            // apart, holding one card each.
            addSlot(new PageSlot(machine, 6 + i, 180, 5 + i * 18) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return isActive() && TimeCrystalGrowerItems.speedSteps(stack) != 0;
                }

                @Override
                public int getMaxStackSize() {
                    return 1;
                }
            });
        }
        // This is paired with stopOpen in removed, so the machine sees every viewer open and
        // close.
        machine.startOpen(inventory.player);
    }

    /**
     * Every slot in this menu is a PageSlot, so opening the configuration page disables placing
     * into and taking from all of them at once.
     */
    private class PageSlot extends Slot {
        PageSlot(Container container, int index, int x, int y) {
            super(container, index, x, y);
        }

        @Override
        public boolean isActive() {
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
        // The side's mask selects its bit; with data 1 = 0b0101, a side with mask 0b0100 is
        // enabled and one with mask 0b0010 is not.
        return (data.get(1) & side.mask()) != 0;
    }

    public boolean effectsDisabled() {
        return data.get(4) != 0;
    }

    public float progress() {
        // With value 2 = 30 and value 3 = 120 this gives 0.25. A maximum of zero or less yields 0
        // instead of dividing, and the clamp caps overshoot at 1.
        return data.get(3) > 0 ? Math.clamp((float) data.get(2) / data.get(3), 0, 1) : 0;
    }

    public void setConfigurationOpen(boolean open) {
        // Sets only this menu's local flag and sends nothing.
        configurationOpen = open;
    }

    @Override
    public boolean stillValid(Player player) {
        return machine.stillValid(player);
    }

    @Override
    public void broadcastChanges() {
        // If auto-export was turned off by any path, the configuration page closes before syncing.
        if (!autoExport()) {
            configurationOpen = false;
        }
        super.broadcastChanges();
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Buttons act only on the server, and only for a non-spectator player who has this exact
        // menu open and is still in range.
        if (player.level().isClientSide || player.isSpectator() || player.containerMenu != this
            || !stillValid(player)) {
            return false;
        }
        if (id == MAIN_PAGE || id == CONFIG_PAGE) {
            // The configuration page is only reachable while auto-export is on
            if (id == CONFIG_PAGE && !autoExport()) {
                return false;
            }
            configurationOpen = id == CONFIG_PAGE;
        } else if (id == TOGGLE_EFFECTS) {
            if (configurationOpen) {
                return false;
            }
            data.set(4, effectsDisabled() ? 0 : 1);
        } else if (id == 0) {
            // Button 0 toggles auto-export; turning it off also leaves the configuration page.
            data.set(0, autoExport() ? 0 : 1);
            if (!autoExport()) {
                configurationOpen = false;
            }
        } else {
            // Any other id must map to an output side, and side toggles are accepted only on the
            // configuration page with auto-export on.
            InfusionOutputSide side = InfusionOutputSide.fromButtonId(id);
            if (side == null || !configurationOpen || !autoExport()) {
                return false;
            }
            // XOR flips just that side's bit; for example 0b0101 ^ 0b0100 gives 0b0001.
            data.set(1, data.get(1) ^ side.mask());
        }
        broadcastChanges();
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (configurationOpen || index < 0 || index >= slots.size()) {
            return ItemStack.EMPTY;
        }
        Slot slot = slots.get(index);
        if (!slot.hasItem() || !slot.mayPickup(player)) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack before = stack.copy();
        // Stacks from machine slots (inputs, result, upgrades) go into the player's slots in
        // reverse order, so the hotbar end is tried first.
        if (index < PLAYER_START || index >= PLAYER_END) {
            AltarTransfers.move(stack, slots.subList(PLAYER_START, PLAYER_END).reversed());
        } else if (TimeCrystalGrowerItems.speedSteps(stack) > 0) {
            AltarTransfers.move(stack, slots.subList(UPGRADE_START, UPGRADE_START + UPGRADE_COUNT));
        } else if (!AltarTransfers.move(stack, slots.subList(0, 5))) {
            AltarTransfers.move(stack, index < HOTBAR_START
                ? slots.subList(HOTBAR_START, PLAYER_END)
                : slots.subList(PLAYER_START, HOTBAR_START));
        }
        // Returning EMPTY when no items moved tells the caller the quick move made no progress.
        if (stack.getCount() == before.getCount()) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        slot.onTake(player, stack);
        return before;
    }

    @Override
    public void clicked(int index, int button, ClickType type, Player player) {
        if (configurationOpen) {
            return;
        }
        super.clicked(index, button, type, player);
    }

    @Override
    public boolean canDragTo(Slot slot) {
        // Menu index 5 is the result slot, and drag-splitting never places into it.
        return slot.isActive() && slot.index != 5 && super.canDragTo(slot);
    }

    @Override
    public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
        return slot.isActive() && super.canTakeItemForPickAll(stack, slot);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // Base cleanup runs first, then the machine is told this viewer left, matching startOpen
        // in the constructor.
        machine.stopOpen(player);
    }
}
