/*
 * Container menu for the dissolution chamber. It lays out eight input slots, three take-only
 * output slots, the player's inventory and the upgrade slots, and it mirrors the machine's
 * settings, tanks, progress and energy through thirteen data slots. A per-menu configuration flag
 * hides and locks every page slot, and the multiplication slot through its supplier, while the
 * output-side page is shown. Buttons switch the page, toggle auto-export and side bits, or pour
 * fluid between the carried item and a tank. Shift-clicks route stacks through AltarTransfers. The
 * configuration page stays open only while auto-export is on.
 */
package com.zendetor;

import com.zendetor.dissolution.DissolutionProcessor;
import com.zendetor.latex.LatexUpgrades;
import com.zendetor.processing.AltarTransfers;
import com.zendetor.production.MultiplicationMenus;
import com.zendetor.production.MultiplicationSlot;
import com.zendetor.production.MultiplicationUpgrade;

import net.minecraft.core.registries.BuiltInRegistries;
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
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidActionResult;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidUtil;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

public final class DissolutionChamberMenu extends AbstractContainerMenu {
    /**
     * Data layout: 0 is the auto-export flag, 1 the output-side bit mask, 2-5 hold tank 0's fluid
     * id and amount as word pairs, 6-9 hold the same for tank 1, 10 is elapsed progress, 11 the
     * total time and 12 the energy percent.
     */
    public static final int DATA_COUNT = 13;
    /**
     * Slot indices follow the order of addSlot: 0-7 inputs, 8-10 outputs, 11-37 main inventory,
     * 38-46 hotbar, and upgrades from 47; PLAYER_END is exclusive and so equals UPGRADE_START.
     */
    public static final int PLAYER_START = 11;
    public static final int HOTBAR_START = 38;
    public static final int PLAYER_END = 47;
    public static final int UPGRADE_START = 47;
    /**
     * Button ids for clickMenuButton; they lie outside the 0-6 and 120-121 ranges used by the
     * other buttons.
     */
    public static final int MAIN_PAGE = 100;
    public static final int CONFIG_PAGE = 101;
    /**
     * A 3x3 grid at a 20-pixel pitch with the centre cell (49, 38) left out.
     */
    public static final int[][] INPUT_POSITIONS = {
            {29, 18}, {49, 18}, {69, 18}, {29, 38},
            {69, 38}, {29, 58}, {49, 58}, {69, 58}
    };
    private final Container machine;
    private final ContainerData data;
    /**
     * Not a data slot, so each side keeps its own copy; the server changes it through
     * clickMenuButton and broadcastChanges.
     */
    private boolean configurationOpen;

    public DissolutionChamberMenu(int id, Inventory inventory) {
        // With no machine given, an empty 16-slot container is used, and the instanceof check
        // below yields a plain SimpleContainerData.
        this(id, inventory, new SimpleContainer(16));
    }

    public DissolutionChamberMenu(int id, Inventory inventory, Container machine) {
        super(ModMenus.AE_DISSOLUTION_CHAMBER_FRONT.get(), id);
        this.machine = machine;
        // Only the block entity supplies live settings; any other container gets a local array
        // whose values arrive through the registered data slots.
        this.data = machine instanceof DissolutionChamberBlockEntity be ? be.getSettings() : new SimpleContainerData(DATA_COUNT);
        checkContainerSize(machine, 16);
        checkContainerDataCount(data, DATA_COUNT);
        // Registered data is synced as 16-bit values, which is why ids and amounts are split
        // across two slots and rejoined by wordPair.
        addDataSlots(data);
        for (int i = 0; i < 8; i++) {
            addSlot(new PageSlot(machine, i, INPUT_POSITIONS[i][0], INPUT_POSITIONS[i][1]) {
                @Override public boolean mayPlace(ItemStack stack) {
                    // Empty stacks are refused, and the inputs lock while the configuration page
                    // is shown.
                    return !configurationOpen && !stack.isEmpty();
                }
            });
        }
        for (int i = 0; i < 3; i++) {
            addSlot(new PageSlot(machine, 8 + i, 127, 21 + i * 18) {
                @Override public boolean mayPlace(ItemStack stack) {
                    // Outputs are take-only; items leave them by pickup or by shift-click.
                    return false;
                }
            });
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Inventory indices 9-35 are the main grid; indices 0-8, added next at y 158, are
                // the hotbar.
                addSlot(new PageSlot(inventory, col + row * 9 + 9, 8 + col * 18, 100 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) addSlot(new PageSlot(inventory, col, 8 + col * 18, 158));
        for (int i = DissolutionChamberBlockEntity.UPGRADE_START; i < DissolutionChamberBlockEntity.SIZE; i++) {
            final int upgradeSlot = i;
            addSlot(new PageSlot(machine, upgradeSlot, 180, 5 + (upgradeSlot - DissolutionChamberBlockEntity.UPGRADE_START) * 18) {
                @Override public boolean mayPlace(ItemStack stack) {
                    return !configurationOpen
                            && LatexUpgrades.accepts(machine, upgradeSlot, stack, DissolutionChamberBlockEntity.UPGRADE_START);
                }
                // Without a stack the cap is 4; with a stack it is the smaller of the item's own
                // limit and LatexUpgrades.limit.
                @Override public int getMaxStackSize() {
                    return 4;
                }
                @Override public int getMaxStackSize(ItemStack stack) {
                    return Math.min(stack.getMaxStackSize(), LatexUpgrades.limit(stack));
                }
            });
        }
        // Paired with stopOpen in removed.
        machine.startOpen(inventory.player);
        // Added after the upgrade slots, so its index follows them and the fixed slot constants
        // stay valid; it shares the page lock through the supplier.
        if (MultiplicationUpgrade.enabled()) {
            addSlot(new MultiplicationSlot(machine, 180, 95, () -> !configurationOpen));
        }
    }

    /**
     * Hidden and unpickable while the configuration page is open, and each stack is capped at 64
     * or at the item's lower limit.
     */
    private class PageSlot extends Slot {
        PageSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override public boolean isActive() {
            return !configurationOpen;
        }

        @Override public boolean mayPickup(Player player) {
            return !configurationOpen && super.mayPickup(player);
        }

        @Override public int getMaxStackSize(ItemStack stack) {
            return Math.min(64, stack.getMaxStackSize());
        }
    }

    public boolean autoExport() {
        return data.get(0) != 0;
    }

    // Joins two 16-bit data slots into one int (low word first).
    private int wordPair(int index) {
        // Masking undoes the sign extension of negative shorts; for example, a low word of 0x2710
        // (10000) and a high word of 0x0001 give 0x12710 = 75536.
        return (data.get(index) & 0xffff) | ((data.get(index + 1) & 0xffff) << 16);
    }

    public int amount(int tank) {
        // The amount of tank t sits in data 4+4t and 5+4t, and its fluid id in 2+4t and 3+4t; the
        // amount is clamped into 0..CAPACITY.
        return Math.clamp(wordPair(4 + 4 * tank), 0, DissolutionProcessor.CAPACITY);
    }

    public FluidStack fluid(int tank) {
        Fluid fluid = BuiltInRegistries.FLUID.byId(wordPair(2 + 4 * tank));
        // Empty when the id resolves to nothing or to the empty fluid, or when the amount is zero.
        return fluid == null || fluid == Fluids.EMPTY || amount(tank) == 0
                ? FluidStack.EMPTY : new FluidStack(fluid, amount(tank));
    }

    public int energyPercent() {
        return Math.clamp(data.get(12), 0, 100);
    }

    public double progress() {
        int time = data.get(11);
        // For example, 50 of 200 gives 0.25; a total time of zero yields 0 instead of dividing by
        // it.
        return time > 0 ? Math.clamp((double) data.get(10) / time, 0, 1) : 0;
    }

    public boolean isOutputSideEnabled(InfusionOutputSide side) {
        return (data.get(1) & side.mask()) != 0;
    }

    public void setConfigurationOpen(boolean open) {
        configurationOpen = open;
    }

    @Override
    public void broadcastChanges() {
        // Drops the configuration page as soon as auto-export is off, before the values are sent.
        if (!autoExport()) configurationOpen = false;
        super.broadcastChanges();
    }

    @Override
    public boolean stillValid(Player player) {
        return machine.stillValid(player);
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Rejects client calls, spectators, stale menus and players out of range; a false return
        // changes and broadcasts nothing.
        if (player.level().isClientSide || player.isSpectator()
                || player.containerMenu != this || !stillValid(player)) return false;
        if (id == MAIN_PAGE || id == CONFIG_PAGE) {
            // The configuration page opens only while auto-export is on.
            if (id == CONFIG_PAGE && !autoExport()) return false;
            configurationOpen = id == CONFIG_PAGE;
        } else if (id == 0) {
            data.set(0, autoExport() ? 0 : 1);
            // Turning auto-export off also leaves the configuration page.
            if (!autoExport()) configurationOpen = false;
        } else if (id >= 1 && id <= 6) {
            if (!configurationOpen || !autoExport()) return false;
            // Ids 1-6 each map to one output side; XOR flips only that side's bit, so a mask of
            // 0b0101 with a side mask of 0b0100 becomes 0b0001.
            data.set(1, data.get(1) ^ InfusionOutputSide.fromButtonId(id).mask());
        } else if (id == 120 || id == 121) {
            if (configurationOpen || !(machine instanceof DissolutionChamberBlockEntity be)) return false;
            ItemStack carried = getCarried();
            // Only a single carried item is handled, because the result replaces the whole carried
            // stack.
            if (carried.isEmpty() || carried.getCount() != 1) return false;
            IFluidHandler handler = be.getGuiTank(id - 120);
            // Button 120 targets tank 0 and 121 tank 1. Emptying the item into the tank is tried
            // first, and the item is filled from the tank only if that fails; Integer.MAX_VALUE
            // lets both sides set the limit.
            FluidActionResult action = FluidUtil.tryEmptyContainer(
                    carried, handler, Integer.MAX_VALUE, player, true);
            if (!action.isSuccess()) {
                action = FluidUtil.tryFillContainer(
                        carried, handler, Integer.MAX_VALUE, player, true);
            }
            if (action.isSuccess()) {
                setCarried(action.getResult());
            }
        } else return false;
        // Sends the new data and the carried stack at once.
        broadcastChanges();
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // A non-null result from the multiplication handling ends the move there.
        ItemStack multiplicationMove = MultiplicationMenus.quickMove(this, player, index);
        if (multiplicationMove != null) return multiplicationMove;
        // Nothing moves while the configuration page is shown or the index is out of range.
        if (configurationOpen || index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (!slot.isActive() || !slot.hasItem() || !slot.mayPickup(player)) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        if (index >= PLAYER_START && index < PLAYER_END) {
            // From the player inventory, upgrade cards go to the five slots from UPGRADE_START;
            // anything else tries the inputs, and if that fails it moves between the main grid and
            // the hotbar.
            if (LatexUpgrades.kind(stack) >= 0) {
                AltarTransfers.move(stack, slots.subList(UPGRADE_START, UPGRADE_START + 5));
            } else if (!AltarTransfers.move(stack, slots.subList(0, 8))) {
                AltarTransfers.move(stack, index < HOTBAR_START
                        ? slots.subList(HOTBAR_START, PLAYER_END)
                        : slots.subList(PLAYER_START, HOTBAR_START));
            }
        } else {
            // Machine slots empty into the player inventory in reverse order, so the last hotbar
            // slot is filled first.
            AltarTransfers.move(stack, slots.subList(PLAYER_START, PLAYER_END).reversed());
        }
        // Returning EMPTY when nothing moved ends the vanilla shift-click loop, which repeats
        // while the returned stack still matches the slot.
        if (stack.getCount() == original.getCount()) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        slot.onTake(player, stack);
        return original;
    }

    @Override
    public void clicked(int index, int button, ClickType type, Player player) {
        // Blocks every click while the configuration page is shown, including drops outside the
        // slots, and otherwise blocks clicks on hidden slots.
        if (configurationOpen || (index >= 0 && index < slots.size() && !slots.get(index).isActive())) return;
        super.clicked(index, button, type, player);
    }

    @Override
    public boolean canDragTo(Slot slot) {
        // Hidden slots take no part in drag-splitting.
        return slot.isActive() && super.canDragTo(slot);
    }

    @Override
    public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
        // Hidden slots are skipped when a double-click gathers matching items.
        return slot.isActive() && super.canTakeItemForPickAll(stack, slot);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        machine.stopOpen(player);
    }
}
