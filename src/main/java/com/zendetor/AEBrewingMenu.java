/*
 * Builds the brewing machine's menu: four single-item input slots, three take-only outputs, the
 * player inventory, two upgrade slots, and a multiplication slot when that upgrade is enabled. On
 * the server the synced values (auto-export, side mask, progress, charge) come from the block
 * entity's settings; on the client they come from a plain data block. A configuration page, opened
 * through menu buttons and only allowed while auto-export is on, hides and locks every PageSlot,
 * and clicks and quick moves are refused while it is open. Button presses write to the settings
 * data, so the changes land in the block entity.
 */
package com.zendetor;

import com.zendetor.brewing.BrewingRecipes;
import com.zendetor.brewing.BrewingUpgrades;
import com.zendetor.processing.AltarTransfers;
import com.zendetor.production.MultiplicationMenus;
import com.zendetor.production.MultiplicationSlot;
import com.zendetor.production.MultiplicationUpgrade;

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

public final class AEBrewingMenu extends AbstractContainerMenu {
    public static final int DATA_COUNT = 5;
    /**
     * Menu slot indexes: machine slots 0-6, main player inventory 7-33, hotbar 34-42, upgrades
     * 43-44, and the multiplication slot at 45 when present.
     */
    public static final int PLAYER_START = 7;
    public static final int HOTBAR_START = PLAYER_START + 27;
    public static final int PLAYER_END = HOTBAR_START + 9;
    public static final int UPGRADE_START = PLAYER_END;
    /**
     * Button ids for switching between the slot page and the output side page. Ids 0-6 belong to
     * the auto-export toggle and the side buttons.
     */
    public static final int MAIN_PAGE = 100;
    public static final int CONFIG_PAGE = 102;
    public static final int[][] INPUT_POSITIONS = {{62, 18}, {80, 18}, {98, 18}, {116, 18}};

    private final Container machine;
    private final ContainerData data;
    private boolean configurationOpen;

    public AEBrewingMenu(int id, Inventory inventory) {
        // Client constructor: an empty container and data block of the right sizes receive the
        // slots and values synced from the server.
        this(id, inventory, new SimpleContainer(AEBrewingBlockEntity.SIZE));
    }

    public AEBrewingMenu(int id, Inventory inventory, Container machine) {
        super(ModMenus.AE_BREWING.get(), id);
        this.machine = machine;
        data = machine instanceof AEBrewingBlockEntity be
                ? be.getSettings()
                : new SimpleContainerData(DATA_COUNT);
        // Both checks throw if the container or data block is smaller than this layout expects.
        checkContainerSize(machine, AEBrewingBlockEntity.SIZE);
        checkContainerDataCount(data, DATA_COUNT);
        addDataSlots(data);

        for (int i = 0; i < AEBrewingBlockEntity.INPUT_COUNT; i++) {
            addSlot(new PageSlot(machine, i, INPUT_POSITIONS[i][0], INPUT_POSITIONS[i][1]) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    // Same recipe check as the block entity, but run against the player's level,
                    // because the client container has no level of its own.
                    return !configurationOpen && BrewingRecipes.accepts(
                            inventory.player.level(), getContainerSlot(), stack);
                }

                @Override
                public int getMaxStackSize() { return 1; }

                @Override
                public int getMaxStackSize(ItemStack stack) { return 1; }
            });
        }
        // Outputs run from OUTPUT_START up to UPGRADE_START, the three slots 4-6.
        for (int i = 0; i < AEBrewingBlockEntity.UPGRADE_START - AEBrewingBlockEntity.OUTPUT_START; i++) {
            addSlot(new PageSlot(machine, AEBrewingBlockEntity.OUTPUT_START + i,
                    71 + 18 * i, 74) {
                @Override
                public boolean mayPlace(ItemStack stack) { return false; }
            });
        }
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++)
                addSlot(new PageSlot(inventory, column + row * 9 + 9,
                        8 + column * 18, 100 + row * 18));
        }
        for (int column = 0; column < 9; column++)
            addSlot(new PageSlot(inventory, column, 8 + column * 18, 158));

        for (int i = AEBrewingBlockEntity.UPGRADE_START; i < AEBrewingBlockEntity.SIZE; i++) {
            final int slot = i;
            addSlot(new PageSlot(machine, slot, 180, 5 + (slot - AEBrewingBlockEntity.UPGRADE_START)
                    * 18) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return !configurationOpen && BrewingUpgrades.accepts(machine, slot, stack);
                }

                @Override
                public int getMaxStackSize() { return 4; }

                @Override
                public int getMaxStackSize(ItemStack stack) {
                    return Math.min(stack.getMaxStackSize(), 4);
                }
            });
        }
        // Paired with stopOpen in removed.
        machine.startOpen(inventory.player);
        if (MultiplicationUpgrade.enabled()) {
            // Added last, so it sits after the upgrade slots at index 45.
            addSlot(new MultiplicationSlot(machine, 180, 41, () -> !configurationOpen));
        }
    }

    // Slot hidden and locked while the output side configuration page is shown
    private class PageSlot extends Slot {
        PageSlot(Container container, int slot, int x, int y) { super(container, slot, x, y); }

        @Override
        public boolean isActive() { return !configurationOpen; }

        @Override
        public boolean mayPickup(Player player) { return !configurationOpen && super.mayPickup(player); }

        @Override
        public int getMaxStackSize(ItemStack stack) {
            // Ordinary slots are capped at 64 or the item's own stack limit, whichever is lower.
            return Math.min(64, stack.getMaxStackSize());
        }
    }

    public boolean autoExport() { return data.get(0) != 0; }
    public int energyPercent() { return Math.clamp(data.get(4), 0, 100); }

    public double progress() {
        // Elapsed ticks over total ticks, clamped to 0-1: 150 of 400 gives 0.375, and a zero
        // duration gives 0 instead of dividing.
        return data.get(3) > 0
                ? Math.clamp((double) data.get(2) / data.get(3), 0, 1)
                : 0;
    }

    public boolean isOutputSideEnabled(InfusionOutputSide side) {
        return (data.get(1) & side.mask()) != 0;
    }

    public void setConfigurationOpen(boolean open) { configurationOpen = open; }

    @Override
    public void broadcastChanges() {
        // Once auto-export is off, the configuration page closes on the next sync, so the slots do
        // not stay hidden.
        if (!autoExport()) configurationOpen = false;
        super.broadcastChanges();
    }

    @Override
    public boolean stillValid(Player player) { return machine.stillValid(player); }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Buttons act only on the server, and only for a player who is actually viewing this menu.
        if (player.level().isClientSide || player.isSpectator() || player.containerMenu != this
                || !stillValid(player)) return false;
        if (id == MAIN_PAGE || id == CONFIG_PAGE) {
            if (id == CONFIG_PAGE && !autoExport()) return false;
            configurationOpen = id == CONFIG_PAGE;
        } else if (id == 0) {
            // The toggle goes through the data block, which sets autoExport in the block entity
            // and marks it changed.
            data.set(0, autoExport() ? 0 : 1);
            if (!autoExport()) configurationOpen = false;
        } else if (id >= 1 && id <= 6) {
            if (!configurationOpen || !autoExport()) return false;
            // Ids 1-6 each flip one side bit by XOR. This is allowed only while the configuration
            // page is open and auto-export is on.
            data.set(1, data.get(1) ^ InfusionOutputSide.fromButtonId(id).mask());
        } else return false;
        broadcastChanges();
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Moves involving the multiplication slot are handled first; a null result means that
        // handler did not apply.
        var multiplicationMove = MultiplicationMenus.quickMove(this, player, index);
        if (multiplicationMove != null) return multiplicationMove;
        if (configurationOpen || index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        var slot = slots.get(index);
        if (!slot.isActive() || !slot.hasItem() || !slot.mayPickup(player))
            return ItemStack.EMPTY;
        var stack = slot.getItem();
        var original = stack.copy();
        if (index >= PLAYER_START && index < PLAYER_END) {
            // From the player inventory, cards go to the two upgrade slots, and other items try
            // the inputs before jumping between the main inventory and the hotbar. Machine slots
            // empty into the player inventory walked in reverse, starting at the end of the
            // hotbar.
            if (BrewingUpgrades.isCard(stack))
                AltarTransfers.move(stack, slots.subList(UPGRADE_START, UPGRADE_START + 2));
            else if (!AltarTransfers.move(stack,
                    slots.subList(0, AEBrewingBlockEntity.INPUT_COUNT)))
                AltarTransfers.move(stack, index < HOTBAR_START
                        ? slots.subList(HOTBAR_START, PLAYER_END)
                        : slots.subList(PLAYER_START, HOTBAR_START));
        } else AltarTransfers.move(stack,
                slots.subList(PLAYER_START, PLAYER_END).reversed());
        // If nothing moved, EMPTY is returned so the repeated shift-click stops.
        if (stack.getCount() == original.getCount()) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        slot.onTake(player, stack);
        return original;
    }

    @Override
    public void clicked(int index, int button, ClickType type, Player player) {
        // All clicks are ignored on the configuration page, as are clicks on hidden slots. Indexes
        // outside the slot list, such as clicks outside the window, still reach the default
        // handling while the page is closed.
        if (configurationOpen || (index >= 0 && index < slots.size() && !slots.get(index).isActive()))
            return;
        super.clicked(index, button, type, player);
    }

    @Override
    public boolean canDragTo(Slot slot) { return slot.isActive() && super.canDragTo(slot); }

    @Override
    public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
        return slot.isActive() && super.canTakeItemForPickAll(stack, slot);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        machine.stopOpen(player);
    }
}
