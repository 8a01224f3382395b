/*
 * Lays out the grower's menu slots and page logic: 0 and 1 are machine input and output, 2 to 37
 * are the player inventory and 38 to 41 are the upgrade cards. The client copy uses a plain
 * six-slot container and local data, while the server copy binds to the block entity's settings,
 * whose five values are synced through data slots. A configuration page, opened only while auto
 * export is on, deactivates every slot and blocks clicks. Button ids drive page switching, the
 * auto export toggle and the side bits.
 */
package com.zendetor;

import com.zendetor.grower.TimeCrystalGrowerItems;
import com.zendetor.processing.AltarTransfers;

import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class TimeCrystalGrowerMenu extends AbstractContainerMenu {
    public static final int INPUT_X = 80, INPUT_Y = 9, RESULT_Y = 53;
    public static final int FIRST_STAGE_X = 44, SECOND_STAGE_X = 80, RESULT_X = 116;
    /**
     * Menu slot indices: player main inventory 2 to 28, hotbar 29 to 37; PLAYER_END is exclusive
     * and equals UPGRADE_START.
     */
    public static final int PLAYER_START = 2, HOTBAR_START = 29, PLAYER_END = 38;
    public static final int UPGRADE_START = 38, UPGRADE_COUNT = 4;
    public static final int DATA_COUNT = 5;
    /**
     * Page button ids; 0 toggles auto export and any other id is tried as an output side button.
     */
    public static final int MAIN_PAGE = 100, CONFIG_PAGE = 101;
    private final Container machine;
    private final ContainerData data;
    /**
     * Per-menu page state, changed on the server by buttons and broadcastChanges and on the client
     * through setConfigurationOpen.
     */
    private boolean configurationOpen;

    public TimeCrystalGrowerMenu(int id, Inventory inventory) {
        this(id, inventory, new SimpleContainer(6));
    }

    public TimeCrystalGrowerMenu(int id, Inventory inventory, Container machine) {
        super(ModMenus.AE_TIME_CRYSTAL_GROWER.get(), id);
        this.machine = machine;
        data = machine instanceof TimeCrystalGrowerBlockEntity grower
                ? grower.getSettings() : new SimpleContainerData(DATA_COUNT);
        checkContainerSize(machine, 6);
        checkContainerDataCount(data, DATA_COUNT);
        addDataSlots(data);
        // The input slot can be filled but never emptied by hand; its clicks are handled in
        // clicked.
        addSlot(new PageSlot(machine, 0, INPUT_X, INPUT_Y) {
            public boolean mayPlace(ItemStack stack) {
                return isActive() && TimeCrystalGrowerItems.isMaterial(stack);
            }

            public boolean mayPickup(Player player) {
                return false;
            }
        });
        addSlot(new PageSlot(machine, 1, RESULT_X, RESULT_Y) {
            public boolean mayPlace(ItemStack stack) {
                return false;
            }
        });
        // Player main inventory indices 9 to 35 sit above the hotbar's 0 to 8.
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                addSlot(new PageSlot(inventory, col + row * 9 + 9, 8 + col * 18, 100 + row * 18));
        for (int col = 0; col < 9; col++)
            addSlot(new PageSlot(inventory, col, 8 + col * 18, 158));
        // Upgrade card slots are machine slots 2..5
        for (int i = 0; i < UPGRADE_COUNT; i++)
            addSlot(new PageSlot(machine, 2 + i, 180, 5 + i * 18) {
                public boolean mayPlace(ItemStack stack) {
                    return isActive() && TimeCrystalGrowerItems.speedSteps(stack) != 0;
                }

                public int getMaxStackSize() {
                    return 1;
                }
            });
        machine.startOpen(inventory.player);
    }

    /**
     * Every slot is shown and usable only on the main page.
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
        return (data.get(1) & side.mask()) != 0;
    }

    public int stage() {
        // Clamped to 0 to 2 because a finished item never stays as work.
        return Math.clamp(data.get(4), 0, 2);
    }

    public float progress() {
        // Fraction of the current stage, e.g. ticks 56 of duration 112 gives 0.5; a zero duration
        // shows 0.
        return data.get(3) > 0 ? Math.clamp((float) data.get(2) / data.get(3), 0, 1) : 0;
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
        // Turning auto export off closes the configuration page on the next sync.
        if (!autoExport()) configurationOpen = false;
        super.broadcastChanges();
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Buttons act only on the server, for a non-spectator who has this menu open.
        if (player.level().isClientSide || player.isSpectator() || player.containerMenu != this || !stillValid(player))
            return false;
        if (id == MAIN_PAGE || id == CONFIG_PAGE) {
            if (id == CONFIG_PAGE && !autoExport()) return false;
            configurationOpen = id == CONFIG_PAGE;
        } else if (id == 0) {
            data.set(0, autoExport() ? 0 : 1);
            if (!autoExport()) configurationOpen = false;
        } else {
            var side = InfusionOutputSide.fromButtonId(id);
            if (side == null || !configurationOpen || !autoExport()) return false;
            // XOR flips one side bit, so pressing the same side button twice restores it.
            data.set(1, data.get(1) ^ side.mask());
        }
        broadcastChanges();
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (configurationOpen || index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        var slot = slots.get(index);
        if (!slot.hasItem() || !slot.mayPickup(player)) return ItemStack.EMPTY;
        var stack = slot.getItem();
        var before = stack.copy();
        // Speed cards from the player inventory go to the upgrade slots, and other items try the
        // input slot, moving between main inventory and hotbar when that reports false; machine
        // slots unload into the player inventory in reverse order.
        if (index >= PLAYER_START && index < PLAYER_END) {
            if (TimeCrystalGrowerItems.speedSteps(stack) > 0)
                AltarTransfers.move(stack, slots.subList(UPGRADE_START, UPGRADE_START + UPGRADE_COUNT));
            else if (!AltarTransfers.move(stack, List.of(slots.get(0))))
                AltarTransfers.move(stack, index < HOTBAR_START
                        ? slots.subList(HOTBAR_START, PLAYER_END) : slots.subList(PLAYER_START, HOTBAR_START));
        } else AltarTransfers.move(stack, slots.subList(PLAYER_START, PLAYER_END).reversed());
        // A copy of the original comes back only when something moved.
        if (stack.getCount() == before.getCount()) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        slot.onTake(player, stack);
        return before;
    }

    @Override
    public void clicked(int index, int button, ClickType type, Player player) {
        // Nothing reacts while the configuration page is open, and middle-click cloning from the
        // input is blocked.
        if (configurationOpen || (index == 0 && type == ClickType.CLONE)) return;
        // A left or right pickup on the input deposits the carried stack, all of it or one item,
        // and never lifts the input out; an empty hand or a full input does nothing.
        if (index == 0 && type == ClickType.PICKUP) {
            var carried = getCarried();
            if ((button == 0 || button == 1) && !carried.isEmpty()) {
                var input = slots.get(0);
                if (input.getItem().getCount() < input.getMaxStackSize(carried))
                    setCarried(input.safeInsert(carried, button == 0 ? carried.getCount() : 1));
            }
            return;
        }
        super.clicked(index, button, type, player);
    }

    @Override
    public boolean canDragTo(Slot slot) {
        // Drag distribution skips hidden slots and the output.
        return slot.isActive() && slot.index != 1 && super.canDragTo(slot);
    }

    @Override
    public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
        // Double-click gathering never pulls from the input slot.
        return slot.isActive() && slot.index != 0 && super.canTakeItemForPickAll(stack, slot);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // Pairs with startOpen in the constructor.
        machine.stopOpen(player);
    }
}
