/*
 * Builds the menu for a BeeNestBlockEntity, with three input slots, one take-only result slot, the
 * player's 36 slots and four single-item upgrade slots. It also syncs four data values: the
 * auto-export flag, the output-side bitmask, progress ticks and duration. The configurationOpen
 * flag switches between the slot page and a side-configuration page. While it is set, every
 * PageSlot reports inactive, and clicks, shift-moves and drags are refused. Buttons are applied
 * only on the server, and the startOpen call in the constructor is balanced by stopOpen in
 * removed.
 */
package com.zendetor;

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

public final class BeeNestMenu extends AbstractContainerMenu
{
    public static final int INPUT_X = 44;
    public static final int INPUT_Y = 31;
    public static final int RESULT_Y = 49;
    public static final int RESULT_X = 116;
    /**
     * Menu slot indices follow the order slots are added in the constructor: 0-2 inputs, 3 result,
     * 4-30 main inventory, 31-39 hotbar, 40-43 upgrades, and the quickMoveStack ranges depend on
     * that order.
     */
    public static final int PLAYER_START = 4;
    public static final int HOTBAR_START = 31;
    public static final int PLAYER_END = 40;
    public static final int UPGRADE_START = 40;
    public static final int UPGRADE_COUNT = 4;

    public static final int DATA_COUNT = 4;
    public static final int MAIN_PAGE = 100;
    public static final int CONFIG_PAGE = 101;

    private final Container machine;
    private final ContainerData data;
    private boolean configurationOpen;

    public BeeNestMenu(int id, Inventory inventory) {
        // Without a BeeNestBlockEntity the menu runs over a fresh 8-slot container and a
        // SimpleContainerData, whose values arrive through the data slots registered below.
        this(id, inventory, new SimpleContainer(8));
    }

    public BeeNestMenu(int id, Inventory inventory, Container machine) {
        super(ModMenus.AE_BEE_NEST.get(), id);
        this.machine = machine;
        // Sharing the nest's own settings object makes reads and writes here act on the machine
        // directly, while any other container gets a local 4-value array.
        this.data = machine instanceof BeeNestBlockEntity nest ? nest.getSettings()
                : new SimpleContainerData(DATA_COUNT);

        // Both checks throw if the container has fewer than 8 slots or the data fewer than 4
        // values, which the indices used below need.
        checkContainerSize(machine, 8);
        checkContainerDataCount(data, DATA_COUNT);
        addDataSlots(data);

        for (int i = 0; i < 3; i++) {
            final int input = i;
            addSlot(new PageSlot(machine, input, INPUT_X, INPUT_Y + input * 18) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return isActive() && BeeNestBlockEntity.acceptsInput(inventory.player.level(), input, stack);
                }
            });
        }

        addSlot(new PageSlot(machine, 3, RESULT_X, RESULT_Y) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return false;
            }
        });

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new PageSlot(inventory, col + row * 9 + 9, 8 + col * 18, 100 + row * 18));
            }
        }

        for (int col = 0; col < 9; col++) {
            addSlot(new PageSlot(inventory, col, 8 + col * 18, 158));
        }

        for (int i = 4; i < 8; i++) {
            addSlot(new PageSlot(machine, i, 180, 5 + (i - 4) * 18)
            {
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

        machine.startOpen(inventory.player);
    }

    private class PageSlot extends Slot {
        PageSlot(Container container, int index, int x, int y) {
            super(container, index, x, y);
        }

        @Override
        public boolean isActive() {
            // Every slot, the player's included, turns inactive on the configuration page, so
            // nothing can be placed or taken while configuring.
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

    public float progress() {
        // Returns 0 when the duration is 0 or less, avoiding a division by zero; 30 of 120 ticks
        // gives 0.25, and ticks past the duration clamp to 1.
        return data.get(3) > 0 ? Math.clamp(data.get(2) / (float)data.get(3), 0.0F, 1.0F) : 0.0F;
    }

    public void setConfigurationOpen(boolean open) {
        configurationOpen = open;
    }

    @Override
    public boolean stillValid(Player player) {
        return machine.stillValid(player);
    }

    @Override
    public void broadcastChanges() {
        // The configuration page is only reachable while auto-export is on, so if the flag is
        // cleared elsewhere the page closes on the next sync.
        if (!autoExport()) {
            configurationOpen = false;
        }
        super.broadcastChanges();
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Only the server applies presses, and only for the player who has this menu open and may
        // still use it.
        if (player.level().isClientSide || player.isSpectator() || player.containerMenu != this || !stillValid(player)) {
            return false;
        }

        if (id == MAIN_PAGE || id == CONFIG_PAGE) {
            if (id == CONFIG_PAGE && !autoExport()) {
                return false;
            }
            configurationOpen = id == CONFIG_PAGE;
        } else if (id == 0) {
            data.set(0, autoExport() ? 0 : 1);
            if (!autoExport()) {
                configurationOpen = false;
            }
        } else {
            InfusionOutputSide side = InfusionOutputSide.fromButtonId(id);
            if (side == null || !configurationOpen || !autoExport()) {
                return false;
            }
            // XOR flips just this side's bit, so pressing the same side twice restores the old
            // mask.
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
        if (index >= PLAYER_START && index < PLAYER_END) {
            // Speed cards from the player's inventory go only to the upgrade slots; other items
            // try the inputs first, then move between main inventory and hotbar.
            if (TimeCrystalGrowerItems.speedSteps(stack) > 0) {
                AltarTransfers.move(stack, slots.subList(UPGRADE_START, UPGRADE_START + UPGRADE_COUNT));
            } else if (!AltarTransfers.move(stack, slots.subList(0, 3))) {
                AltarTransfers.move(stack, index < HOTBAR_START
                        ? slots.subList(HOTBAR_START, PLAYER_END)
                        : slots.subList(PLAYER_START, HOTBAR_START));
            }
        } else {
            // Items from machine slots return to the player's slots, filled from the end of the
            // hotbar backwards.
            AltarTransfers.move(stack, slots.subList(PLAYER_START, PLAYER_END).reversed());
        }

        // An unchanged count means nothing moved, and the empty return tells the caller to stop
        // repeating the shift-click.
        if (stack.getCount() == before.getCount()) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        }
        else {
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
        // Rejects inactive slots, and any slot whose container index is 3 such as the result slot,
        // as drag targets.
        return slot.isActive() && slot.index != 3 && super.canDragTo(slot);
    }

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
