/*
 * Builds the menu for a machine with a log input, one output, five upgrade slots and two fluid
 * tanks, and mirrors 15 data values from it. Menu order is 0 log input, 1 output, 2..28 main
 * inventory, 29..37 hotbar and 38..42 upgrades, plus an optional multiplication slot at 43. While
 * the configuration page is open, every page slot is inactive and clicks, quick moves and upgrade
 * placements are refused. Buttons toggle auto-export, output sides and the working mode, and move
 * fluid between a single carried container and either tank. A log lock value keeps the log slot
 * from being emptied.
 */
package com.zendetor;

import com.zendetor.latex.LatexUpgrades;
import com.zendetor.processing.AltarTransfers;
import com.zendetor.production.MultiplicationMenus;
import com.zendetor.production.MultiplicationSlot;
import com.zendetor.production.MultiplicationUpgrade;

import net.minecraft.tags.ItemTags;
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
import net.neoforged.neoforge.fluids.FluidActionResult;
import net.neoforged.neoforge.fluids.FluidUtil;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

/** Menu for the Latex Extraction Processor. */
public final class LatexExtractionProcessorMenu extends AbstractContainerMenu {
    /**
     * Data indices: 0 auto-export, 1 mode, 2 and 3 tank amounts, 4 to 7 progress and duration
     * pairs, 8 energy, 12 and 13 side masks, and 14 the log lock.
     */
    public static final int DATA_COUNT = 15;

    public static final int PLAYER_START = 2;
    public static final int HOTBAR_START = 29;
    public static final int PLAYER_END = 38;
    /**
     * The five upgrade slots take menu indices 38..42.
     */
    public static final int UPGRADE_START = 38;
    public static final int MAIN_PAGE = 100;
    public static final int CONFIG_PAGE = 101;

    private final Container machine;
    private final ContainerData data;
    /**
     * Per-side page flag; broadcastChanges also clears it whenever auto-export is off.
     */
    private boolean configurationOpen;

    public LatexExtractionProcessorMenu(int id, Inventory inventory) {
        // Client placeholder with seven slots, filled later by server sync.
        this(id, inventory, new SimpleContainer(7));
    }

    public LatexExtractionProcessorMenu(int id, Inventory inventory, Container machine) {
        super(ModMenus.AE_LATEX_EXTRACTION_PROCESSOR.get(), id);
        this.machine = machine;
        this.data = machine instanceof LatexExtractionProcessorBlockEntity be
                ? be.getSettings() : new SimpleContainerData(DATA_COUNT);
        checkContainerSize(machine, 7);
        checkContainerDataCount(data, DATA_COUNT);
        addDataSlots(data);
        addSlot(new PageSlot(machine, 0, 16, 113) {
            @Override public boolean mayPlace(ItemStack stack) {
                // Only logs fit, and while locked a log must match the slot's current item and
                // components.
                return !configurationOpen && stack.is(ItemTags.LOGS)
                        && (!locksLogs() || ItemStack.isSameItemSameComponents(getItem(), stack));
            }

            @Override public boolean mayPickup(Player player) {
                // A locked log slot cannot be emptied.
                return !locksLogs() && super.mayPickup(player);
            }
        });
        addSlot(new PageSlot(machine, 1, 138, 57) {
            @Override public boolean mayPlace(ItemStack stack) {
                return false;
            }
        });
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Inventory indices 9..35 are the main rows below the machine; 0..8 are the hotbar
                // at y 198.
                addSlot(new PageSlot(inventory, col + row * 9 + 9, 8 + col * 18, 140 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) addSlot(new PageSlot(inventory, col, 8 + col * 18, 198));
        for (int slot = 2; slot < 7; slot++) {
            // A final copy of the loop index for the anonymous slot to capture.
            int slotIndex = slot;
            addSlot(new PageSlot(machine, slot, 180, 5 + (slot - 2) * 18) {
                @Override public boolean mayPlace(ItemStack stack) {
                    // Which upgrades fit depends on the machine and on this slot's index.
                    return !configurationOpen
                            && LatexUpgrades.accepts(machine, slotIndex, stack);
                }

                @Override public int getMaxStackSize() { return 4; }

                @Override public int getMaxStackSize(ItemStack stack) {
                    // The per-item limit is the item's stack size or the LatexUpgrades limit,
                    // whichever is lower.
                    return Math.min(stack.getMaxStackSize(), LatexUpgrades.limit(stack));
                }
            });
        }
        machine.startOpen(inventory.player);
        // Added after every fixed slot so it lands at index 43 and the index constants stay valid.
        if (MultiplicationUpgrade.enabled()) addSlot(new MultiplicationSlot(
                machine, 180, 95, () -> !configurationOpen));
    }

    /**
     * Slot that hides itself and refuses pickups while the configuration page is open.
     */
    private class PageSlot extends Slot {
        PageSlot(Container container, int slot, int x, int y) { super(container, slot, x, y); }

        @Override public boolean isActive() { return !configurationOpen; }

        @Override public boolean mayPickup(Player player) {
            return !configurationOpen && super.mayPickup(player);
        }

        @Override public int getMaxStackSize(ItemStack stack) {
            // Machine slots never hold more than 64 or the item's own limit.
            return Math.min(64, stack.getMaxStackSize());
        }
    }
    public boolean autoExport() { return data.get(0) != 0; }
    public int mode() { return data.get(1); }
    /**
     * Tank 0 reads index 2; any other tank number reads index 3.
     */
    public int amount(int tank) { return data.get(tank == 0 ? 2 : 3); }
    public int energyPercent() { return Math.clamp(data.get(8), 0, 100); }
    public boolean locksLogs() { return data.get(14) != 0; }
    /**
     * Rubber uses indices 6 and 7 and the other output uses 4 and 5; for example, 45 of 90 gives
     * 0.5, and a zero duration gives 0.
     */
    public double progress(boolean rubber) {
        int time = data.get(rubber ? 7 : 5);
        return time > 0 ? Math.clamp((double) data.get(rubber ? 6 : 4) / time, 0, 1) : 0;
    }
    public boolean isOutputSideEnabled(InfusionOutputSide side) {
        // Reports a side as on if either of the two masks has its bit set.
        return ((data.get(12) | data.get(13)) & side.mask()) != 0;
    }
    public void setConfigurationOpen(boolean open) { configurationOpen = open; }

    @Override public void broadcastChanges() {
        // Runs before every sync, so turning auto-export off always closes the configuration page.
        if (!autoExport()) configurationOpen = false;
        super.broadcastChanges();
    }
    @Override public boolean stillValid(Player player) { return machine.stillValid(player); }

    @Override public boolean clickMenuButton(Player player, int id) {
        // Only the server handles buttons, and only for the player using this menu within reach.
        if (player.level().isClientSide || player.isSpectator()
                || player.containerMenu != this || !stillValid(player)) return false;
        if (id == MAIN_PAGE || id == CONFIG_PAGE) {
            if (id == CONFIG_PAGE && !autoExport()) return false;
            configurationOpen = id == CONFIG_PAGE;
        } else if (id == 0) {
            data.set(0, autoExport() ? 0 : 1);
            if (!autoExport()) configurationOpen = false;
        } else if (id >= 1 && id <= 6) {
            // Side ids 1..6 work only on the configuration page with auto-export on. The two masks
            // are merged, the side's bit flipped, and the result written to both.
            if (!configurationOpen || !autoExport()) return false;
            var side = InfusionOutputSide.fromButtonId(id);
            int mask = (data.get(12) | data.get(13)) ^ side.mask();
            data.set(12, mask);
            data.set(13, mask);
        } else if (id >= 10 && id <= 12) {
            if (configurationOpen) return false;
            // Ids 10..12 select modes 1..3, and pressing the active mode again resets it to 0; for
            // example, id 11 sets mode 2, or 0 if mode 2 was already active.
            int mode = id - 9;
            data.set(1, mode() == mode ? 0 : mode);
        } else if (id == 120 || id == 121) {
            // Ids 120 and 121 pick tank 0 or 1; they need a real machine and the main page.
            if (configurationOpen || !(machine instanceof LatexExtractionProcessorBlockEntity be)) return false;
            ItemStack carried = getCarried();
            // Only a cursor holding exactly one item may transfer, since the result replaces the
            // whole cursor stack.
            if (carried.isEmpty() || carried.getCount() != 1) return false;
            IFluidHandler tank = be.getGuiTank(id - 120);
            // Emptying the carried container into the tank is tried first, and filling it from the
            // tank only if that fails.
            FluidActionResult action = FluidUtil.tryEmptyContainer(carried, tank, Integer.MAX_VALUE, player, true);
            if (!action.isSuccess()) {
                action = FluidUtil.tryFillContainer(carried, tank, Integer.MAX_VALUE, player, true);
            }
            if (action.isSuccess()) setCarried(action.getResult());
        } else return false;
        // Pushes changed data to the client and applies the page reset above.
        broadcastChanges();
        return true;
    }

    @Override public ItemStack quickMoveStack(Player player, int index) {
        ItemStack multiplicationMove = MultiplicationMenus.quickMove(this, player, index);
        if (multiplicationMove != null) return multiplicationMove;

        // No quick moves happen while the configuration page is open.
        if (configurationOpen || index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (!slot.isActive() || !slot.hasItem() || !slot.mayPickup(player)) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem(), original = stack.copy();
        if (index >= PLAYER_START && index < PLAYER_END) {
            // Items LatexUpgrades recognizes go only to the five upgrade slots, with no fallback
            // if they don't fit.
            if (LatexUpgrades.kind(stack) >= 0) AltarTransfers.move(stack, slots.subList(
                    UPGRADE_START, UPGRADE_START + 5));
            else if (!AltarTransfers.move(stack, slots.subList(0, 1)))
                AltarTransfers.move(stack, index < HOTBAR_START
                        ? slots.subList(HOTBAR_START, PLAYER_END) : slots.subList(PLAYER_START, HOTBAR_START));
        } else AltarTransfers.move(stack, slots.subList(PLAYER_START, PLAYER_END).reversed());
        // Success is judged by the count change, because most of the move results above are
        // ignored.
        if (stack.getCount() == original.getCount()) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
        slot.onTake(player, stack);
        return original;
    }

    @Override public void clicked(int index, int button, ClickType type, Player player) {
        // With the page open every click is dropped, including clicks outside the window;
        // otherwise only clicks on active slots reach vanilla handling.
        if (!configurationOpen && (index < 0 || index >= slots.size()
                || slots.get(index).isActive())) super.clicked(index, button, type, player);
    }
    @Override public boolean canDragTo(Slot slot) { return slot.isActive() && super.canDragTo(slot); }
    @Override public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
        // Double-click collecting skips hidden slots and the log slot while it is locked.
        return slot.isActive() && (slot.index != 0 || !locksLogs())
                && super.canTakeItemForPickAll(stack, slot);
    }
    /**
     * Pairs with the startOpen call in the constructor.
     */
    @Override public void removed(Player player) { super.removed(player); machine.stopOpen(player); }
}
