/*
 * Server and client menu for the fluid laser base, with slots in this menu order: 25 machine
 * equipment slots, the player's 36 inventory slots, the machine's upgrade slots and, when the
 * multiplication upgrade is enabled, one multiplication slot. Seventeen synced data slots carry
 * the auto-export flag, the output-side bitmask, each of three tanks' fluid id and amount split
 * into 16-bit halves, work progress and energy percent, and the getters decode them for the
 * screen. A configuration-page flag hides and locks every page slot while it is true. Button ids
 * from the screen switch pages, toggle export settings or fill a carried container from a tank,
 * and they act only on the server.
 */
package com.zendetor;

import com.zendetor.laser.FluidLaserProcessor;
import com.zendetor.laser.FluidLaserSlots;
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
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidActionResult;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidUtil;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

public final class FluidLaserBaseMenu extends AbstractContainerMenu {
    /**
     * Data layout: 0 is the auto-export flag and 1 the output-side mask. For each tank t, the
     * fluid id sits at 2+4t and 3+4t and the amount at 4+4t and 5+4t, so tanks 0 to 2 fill slots 2
     * to 13. Slot 14 is progress, 15 duration and 16 energy percent.
     */
    public static final int DATA_COUNT = 17;
    /**
     * Menu slot ranges are machine 0-24, main inventory 25-51, hotbar 52-60 and upgrades from 61;
     * they must match the order in which the constructor adds slots.
     */
    public static final int PLAYER_START = 25;
    public static final int HOTBAR_START = 52;
    public static final int PLAYER_END = 61;
    public static final int UPGRADE_START = PLAYER_END;
    public static final int MAIN_PAGE = 100;
    public static final int CONFIG_PAGE = 101;
    /**
     * Screen x,y positions for the 25 machine slots, indexed by container slot.
     */
    public static final int[][] EQUIPMENT_POSITIONS = {
            {8, 17}, {26, 17}, {44, 17}, {8, 35}, {26, 35}, {44, 35}, {26, 53},
            {80, 17}, {80, 35}, {80, 53}, {116, 17}, {134, 17}, {152, 17},
            {116, 35}, {134, 35}, {152, 35}, {116, 53}, {134, 53}, {152, 53},
            {8, 93}, {26, 93}, {44, 93}, {8, 111}, {26, 111}, {44, 111}
    };

    private final Container machine;
    private final ContainerData data;
    /**
     * While true, every PageSlot and the multiplication slot are inactive and refuse placing and
     * pickup, and clicked drops every click.
     */
    private boolean configurationOpen;

    public FluidLaserBaseMenu(int id, Inventory inventory) {
        this(id, inventory, new SimpleContainer(FluidLaserSlots.SIZE));
    }

    public FluidLaserBaseMenu(int id, Inventory inventory, Container fluidLaserBase) {
        super(ModMenus.AE_FLUID_LASER_BASE.get(), id);
        this.machine = fluidLaserBase;
        // On the server the block entity's own settings object is used, so data.set in
        // clickMenuButton changes machine state directly; the client gets a plain holder that sync
        // fills.
        this.data = fluidLaserBase instanceof FluidLaserBaseBlockEntity machine
                ? machine.getSettings() : new SimpleContainerData(DATA_COUNT);
        checkContainerSize(fluidLaserBase, FluidLaserSlots.SIZE);
        checkContainerDataCount(data, DATA_COUNT);
        addDataSlots(data);

        // Container slot index equals menu index here, which quickMoveStack relies on when it
        // treats menu range 0 to PLAYER_START as the machine.
        for (int index = 0; index < 25; index++) {
            int slot = index;
            addSlot(new PageSlot(fluidLaserBase, slot,
                    EQUIPMENT_POSITIONS[index][0], EQUIPMENT_POSITIONS[index][1]) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return !configurationOpen && FluidLaserSlots.accepts(machine, slot, stack);
                }

                @Override
                public int getMaxStackSize() {
                    // Slots from FluidLaserSlots.DRILL upward take up to 36 items, and earlier
                    // ones take one.
                    return slot >= FluidLaserSlots.DRILL ? 36 : 1;
                }

                @Override
                public int getMaxStackSize(ItemStack stack) {
                    // The per-stack limit replaces PageSlot's 64 cap with the smaller of the
                    // item's own maximum and FluidLaserSlots.limit for this slot.
                    return Math.min(stack.getMaxStackSize(), FluidLaserSlots.limit(slot, stack));
                }
            });
        }
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Player inventory indices 9-35 form the main grid; the hotbar (0-8) is added
                // after it, so its menu slots begin at HOTBAR_START.
                addSlot(new PageSlot(inventory, column + row * 9 + 9, 8 + column * 18, 140 + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            addSlot(new PageSlot(inventory, column, 8 + column * 18, 198));
        }
        for (int slot = FluidLaserSlots.UPGRADE; slot < FluidLaserSlots.SIZE; slot++) {
            int upgrade = slot;
            // Upgrade slots are stacked in a column at x 180, 18 pixels apart.
            addSlot(new PageSlot(fluidLaserBase, upgrade, 180, 5 + (upgrade - FluidLaserSlots.UPGRADE) * 18) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return !configurationOpen && FluidLaserSlots.accepts(machine, upgrade, stack);
                }

                @Override
                public int getMaxStackSize() {
                    // The HEAL slot holds one item and the other upgrade slots hold four.
                    return upgrade == FluidLaserSlots.HEAL ? 1 : 4;
                }

                @Override
                public int getMaxStackSize(ItemStack stack) {
                    return Math.min(stack.getMaxStackSize(), FluidLaserSlots.limit(upgrade, stack));
                }
            });
        }

        // startOpen here is paired with stopOpen in removed.
        machine.startOpen(inventory.player);
        // The multiplication slot is added last so it shifts none of the fixed ranges above, and
        // its supplier applies the same page rule.
        if (MultiplicationUpgrade.enabled()) {
            addSlot(new MultiplicationSlot(fluidLaserBase, 180, 113,
                    () -> !configurationOpen));
        }
    }

    private class PageSlot extends Slot {
        PageSlot(Container container, int index, int x, int y) {
            super(container, index, x, y);
        }

        @Override
        public boolean isActive() {
            return !configurationOpen;
        }

        @Override
        public boolean mayPickup(Player player) {
            return !configurationOpen && super.mayPickup(player);
        }

        @Override
        public int getMaxStackSize(ItemStack stack) {
            // Default cap for player slots is 64 or the item's own maximum, whichever is smaller;
            // machine and upgrade slots override it.
            return Math.min(64, stack.getMaxStackSize());
        }
    }

    public boolean autoExport() {
        return data.get(0) != 0;
    }

    // Combines two 16-bit data slots into one int.
    private int wordPair(int index) {
        // Example: slots holding 0x86A0 and 0x0001 give 0x186A0, which is 100000. The masks stop a
        // sign-extended half from spilling into the upper bits.
        return (data.get(index) & 0xFFFF) | ((data.get(index + 1) & 0xFFFF) << 16);
    }

    public int amount(int tank) {
        // Amount halves sit two slots after the id halves, and clamping to 0..CAPACITY keeps the
        // screen from ever seeing a negative or over-capacity amount.
        return Math.clamp(wordPair(4 + tank * 4), 0, FluidLaserProcessor.CAPACITY);
    }

    public FluidStack fluid(int tank) {
        Fluid fluid = BuiltInRegistries.FLUID.byId(wordPair(2 + tank * 4));
        // An unregistered or empty fluid, or a zero amount, both yield FluidStack.EMPTY.
        return fluid == null || fluid == Fluids.EMPTY || amount(tank) == 0
                ? FluidStack.EMPTY
                : new FluidStack(fluid, amount(tank));
    }

    public int energyPercent() {
        return Math.clamp(data.get(16), 0, 100);
    }

    public double progress() {
        int duration = data.get(15);
        // Example: 30 of 120 ticks gives 0.25, while a zero or negative duration means idle and
        // gives 0.
        return duration > 0 ? Math.clamp(data.get(14) / (double) duration, 0.0, 1.0) : 0.0;
    }

    public boolean isOutputSideEnabled(InfusionOutputSide side) {
        // Each InfusionOutputSide owns one bit in slot 1, and buttons 1-6 flip those bits.
        return (data.get(1) & side.mask()) != 0;
    }

    public void setConfigurationOpen(boolean configurationOpen) {
        this.configurationOpen = configurationOpen;
    }

    @Override
    public void broadcastChanges() {
        // Whenever auto-export is off, the configuration page is closed before changes are sent,
        // so it can stay open only while export is on.
        if (!autoExport()) {
            configurationOpen = false;
        }
        super.broadcastChanges();
    }

    @Override
    public boolean stillValid(Player player) {
        return machine.stillValid(player);
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Buttons act only on the server, and only for a non-spectator who is still viewing this
        // menu.
        if (player.level().isClientSide || player.isSpectator()
                || player.containerMenu != this || !stillValid(player)) {
            return false;
        }

        if (id == MAIN_PAGE || id == CONFIG_PAGE) {
            // The config page can open only while auto-export is on.
            if (id == CONFIG_PAGE && !autoExport()) {
                return false;
            }
            configurationOpen = id == CONFIG_PAGE;
        } else if (id == 0) {
            // Id 0 toggles auto-export, and switching it off also closes the config page.
            data.set(0, autoExport() ? 0 : 1);
            if (!autoExport()) {
                configurationOpen = false;
            }
        } else if (id >= 1 && id <= 6) {
            // Side toggles need both the config page open and auto-export on; fromButtonId maps
            // the id to a side.
            if (!configurationOpen || !autoExport()) {
                return false;
            }
            data.set(1, data.get(1) ^ InfusionOutputSide.fromButtonId(id).mask());
        } else if (id >= 120 && id <= 122) {
            // Ids 120-122 select tanks 0-2; they work only from the main page and only on a real
            // block entity, so the client-side container never qualifies.
            if (configurationOpen || !(machine instanceof FluidLaserBaseBlockEntity machine)) {
                return false;
            }
            ItemStack carried = getCarried();
            // Only a single carried item is filled, so the filled result can replace the carried
            // stack one for one.
            if (carried.isEmpty() || carried.getCount() != 1) {
                return false;
            }
            IFluidHandler tank = machine.getGuiTank(id - 120);
            // Fills as much as the container accepts and performs the transfer; on failure the
            // carried stack is left as it was.
            FluidActionResult result = FluidUtil.tryFillContainer(carried, tank, Integer.MAX_VALUE, player, true);
            if (result.isSuccess()) {
                setCarried(result.getResult());
            }
        } else {
            return false;
        }
        // Pushes the changed data to the client right away.
        broadcastChanges();
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // A non-null result means MultiplicationMenus handled this index itself.
        ItemStack multiplication = MultiplicationMenus.quickMove(this, player, index);
        if (multiplication != null) return multiplication;
        if (configurationOpen || index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        Slot source = slots.get(index);
        if (!source.isActive() || !source.hasItem() || !source.mayPickup(player)) return ItemStack.EMPTY;
        ItemStack stack = source.getItem();
        ItemStack original = stack.copy();
        if (index >= PLAYER_START && index < PLAYER_END) {
            // Upgrade cards and healing items go only to the six slots from UPGRADE_START, and if
            // they don't fit they stay where they are.
            if (LatexUpgrades.kind(stack) >= 0 || FluidLaserSlots.healingTier(stack) > 0) {
                AltarTransfers.move(stack, slots.subList(UPGRADE_START, UPGRADE_START + 6));
            } else if (!AltarTransfers.move(stack, slots.subList(0, PLAYER_START))) {
                AltarTransfers.move(stack, index < HOTBAR_START ? slots.subList(HOTBAR_START, PLAYER_END)
                        : slots.subList(PLAYER_START, HOTBAR_START));
            }
        } else {
            // Machine and upgrade items go back to the player, with the list passed reversed so
            // the last hotbar slot comes first.
            AltarTransfers.move(stack, slots.subList(PLAYER_START, PLAYER_END).reversed());
        }
        // When nothing moved, returning EMPTY ends vanilla's repeated shift-click loop.
        if (stack.getCount() == original.getCount()) return ItemStack.EMPTY;
        if (stack.isEmpty()) source.setByPlayer(ItemStack.EMPTY);
        else source.setChanged();
        source.onTake(player, stack);
        return original;
    }

    @Override
    public void clicked(int slot, int button, ClickType clickType, Player player) {
        // While the config page is open every click is dropped; otherwise only clicks on inactive
        // slots are dropped. Negative ids, such as clicks outside the window, pass through.
        if (configurationOpen || (slot >= 0 && slot < slots.size() && !slots.get(slot).isActive())) return;
        super.clicked(slot, button, clickType, player);
    }

    @Override
    public boolean canDragTo(Slot slot) {
        // Hidden slots must not receive drag-splits.
        return slot.isActive() && super.canDragTo(slot);
    }

    @Override
    public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
        // Hidden slots must not be swept up by double-click collection.
        return slot.isActive() && super.canTakeItemForPickAll(stack, slot);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        machine.stopOpen(player);
    }
}
