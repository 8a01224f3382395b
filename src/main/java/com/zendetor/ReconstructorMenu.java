/*
 * Runs the reconstructor's container screen. It holds the machine's input, result and four upgrade
 * slots, the player's inventory, and a synced integer array holding the auto-export flag, an
 * output-side bitmask, progress, its maximum and the effects flag. Server-side button clicks edit
 * that array and switch between a main page and a configuration page. While the configuration page
 * is open, every slot goes inactive and clicks and shift-moves are ignored. The constructor calls
 * startOpen on the machine, and removed balances it with stopOpen.
 */
package com.zendetor;

import com.zendetor.grower.TimeCrystalGrowerItems;
import com.zendetor.processing.AltarTransfers;
import com.zendetor.reconstructor.ReconstructorRecipes;

import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class ReconstructorMenu extends AbstractContainerMenu {
    public static final int INPUT_X = 51;
    public static final int INPUT_Y = 49;
    public static final int RESULT_Y = 49; public static final int RESULT_X = 109;
    /**
     * Menu slot indices follow the order the constructor adds slots: 0 is input, 1 is result,
     * 2..28 are the 27 main inventory slots, 29..37 are the hotbar, and 38..41 are machine slots
     * 2..5 for upgrades.
     */
    public static final int PLAYER_START = 2; public static final int HOTBAR_START = 29; public static final int PLAYER_END = 38;
    public static final int UPGRADE_START = PLAYER_END; public static final int UPGRADE_COUNT = 4; public static final int DATA_COUNT = 5;
    /**
     * Button ids are 0 to toggle auto-export, 100 and 101 to pick the page, and 102 to toggle
     * effects; any other id is tried as an output side. Id 0 is also the data index of the
     * auto-export flag.
     */
    private static final int BUTTON_AUTO_EXPORT = 0; public static final int MAIN_PAGE = 100; public static final int CONFIG_PAGE = 101; public static final int TOGGLE_EFFECTS = 102;
    /**
     * configurationOpen is not part of the synced data, so the server sets it in clickMenuButton
     * and the client has to use setConfigurationOpen.
     */
    private final Container machine; private final ContainerData data; private boolean configurationOpen;
    /**
     * On the client the machine is an empty six-slot container, so the data becomes a fresh array
     * that the synced data slots fill.
     */
    public ReconstructorMenu(int id, Inventory inventory) { this(id, inventory, new SimpleContainer(6)); }
    public ReconstructorMenu(int id, Inventory inventory, Container machine) {
        super(ModMenus.AE_ATOMIC_RECONSTRUCTOR.get(), id); this.machine = machine;
        this.data = machine instanceof ReconstructorBlockEntity reconstructor ? reconstructor.getSettings() : new SimpleContainerData(DATA_COUNT);
        checkContainerSize(machine, 6); checkContainerDataCount(data, DATA_COUNT); addDataSlots(data);
        addSlot(new PageSlot(machine, 0, INPUT_X, INPUT_Y) {
            @Override public boolean mayPlace(ItemStack stack) { return isActive() && ReconstructorRecipes.find(inventory.player.level(), stack) != null; }
        });
        addSlot(new PageSlot(machine, 1, RESULT_X, RESULT_Y) { @Override public boolean mayPlace(ItemStack stack) { return false; } });
        for (int row = 0; row < 3; ++row) for (int col = 0; col < 9; ++col) addSlot(new PageSlot(inventory, col + row * 9 + 9, 8 + col * 18, 100 + row * 18));
        for (int col = 0; col < 9; ++col) addSlot(new PageSlot(inventory, col, 8 + col * 18, 158));
        // Machine slots 2..5 hold the speed upgrade cards
        for (int i = 2; i < 6; ++i) {
            addSlot(new PageSlot(machine, i, 180, 5 + (i - 2) * 18) {
                @Override public boolean mayPlace(ItemStack stack) {
                    return isActive() && TimeCrystalGrowerItems.speedSteps(stack) != 0;
                }
                @Override public int getMaxStackSize() { return 1; }
            });
        }
        machine.startOpen(inventory.player);
    }
    private class PageSlot extends Slot {
        PageSlot(Container container, int index, int x, int y) { super(container, index, x, y); }
        /**
         * Every slot of this menu, whether machine or player, hides and refuses placing or taking
         * while the configuration page is open.
         */
        @Override public boolean isActive() { return !configurationOpen; }
        @Override public boolean mayPlace(ItemStack stack) { return isActive() && super.mayPlace(stack); }
        @Override public boolean mayPickup(net.minecraft.world.entity.player.Player player) { return isActive() && super.mayPickup(player); }
    }
    public boolean autoExport() { return data.get(BUTTON_AUTO_EXPORT) != 0; }
    public boolean isOutputSideEnabled(InfusionOutputSide side) { return (data.get(1) & side.mask()) != 0; }
    public boolean effectsDisabled() { return data.get(DATA_COUNT - 1) != 0; }
    /**
     * Progress is data 2 divided by data 3, clamped to 0..1, and 0 when the maximum is not
     * positive; for example, 30 of 120 gives 0.25.
     */
    public float progress() { return data.get(3) > 0 ? Math.clamp((float) data.get(2) / data.get(3), 0f, 1f) : 0f; }
    public void setConfigurationOpen(boolean open) { configurationOpen = open; }
    @Override public boolean stillValid(net.minecraft.world.entity.player.Player player) { return machine.stillValid(player); }
    /**
     * Whenever auto-export is off, each sync closes the configuration page, because the side
     * buttons there need auto-export.
     */
    @Override public void broadcastChanges() { if (!autoExport()) configurationOpen = false; super.broadcastChanges(); }
    @Override public boolean clickMenuButton(net.minecraft.world.entity.player.Player player, int id) {
        // Only the server acts, and only for a non-spectator who has this menu open and can still
        // reach the machine.
        if (player.level().isClientSide || player.isSpectator() || player.containerMenu != this || !stillValid(player)) return false;
        // The config page needs auto-export on, and the effects toggle works only from the main
        // page. Turning auto-export off also leaves the config page. A side button needs both
        // config and auto-export, and XOR flips that side's bit, so pressing it twice restores the
        // mask.
        if (id == MAIN_PAGE || id == CONFIG_PAGE) { if (id == CONFIG_PAGE && !autoExport()) return false; configurationOpen = id == CONFIG_PAGE; }
        else if (id == TOGGLE_EFFECTS) { if (configurationOpen) return false; data.set(DATA_COUNT - 1, effectsDisabled() ? 0 : 1); }
        else if (id == BUTTON_AUTO_EXPORT) { data.set(BUTTON_AUTO_EXPORT, autoExport() ? 0 : 1); if (!autoExport()) configurationOpen = false; }
        else { InfusionOutputSide side = InfusionOutputSide.fromButtonId(id); if (side == null || !configurationOpen || !autoExport()) return false; data.set(1, data.get(1) ^ side.mask()); }
        broadcastChanges(); return true;
    }
    @Override public net.minecraft.world.item.ItemStack quickMoveStack(net.minecraft.world.entity.player.Player player, int index) {
        if (configurationOpen || index < 0 || index >= slots.size() || !(slots.get(index) instanceof Slot slot) || !slot.hasItem() || !slot.mayPickup(player)) return net.minecraft.world.item.ItemStack.EMPTY;
        net.minecraft.world.item.ItemStack stack = slot.getItem(); net.minecraft.world.item.ItemStack before = stack.copy();
        // From player slots, cards with positive speed steps go only to the upgrade slots, and
        // other items try the input slot first and then move between the main inventory and the
        // hotbar. From machine slots, items go to the player slots in reverse, so the hotbar's end
        // fills first.
        if (index >= PLAYER_START && index < PLAYER_END) {
            if (TimeCrystalGrowerItems.speedSteps(stack) > 0) AltarTransfers.move(stack, slots.subList(UPGRADE_START, UPGRADE_START + UPGRADE_COUNT));
            else if (!AltarTransfers.move(stack, List.of(slots.get(0)))) AltarTransfers.move(stack, index < HOTBAR_START ? slots.subList(HOTBAR_START, PLAYER_END) : slots.subList(PLAYER_START, HOTBAR_START));
        } else AltarTransfers.move(stack, slots.subList(PLAYER_START, PLAYER_END).reversed());
        // An unchanged count means nothing moved, and EMPTY stops the shift-click loop; otherwise
        // the copy of the original is returned.
        if (stack.getCount() == before.getCount()) return net.minecraft.world.item.ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(net.minecraft.world.item.ItemStack.EMPTY); else slot.setChanged(); slot.onTake(player, stack); return before;
    }
    @Override public void clicked(int index, int button, net.minecraft.world.inventory.ClickType type, net.minecraft.world.entity.player.Player player) {
        if (configurationOpen) return;
        super.clicked(index, button, type, player);
    }
    @Override public boolean canDragTo(Slot slot) { return slot.isActive() && slot.index != 1 && super.canDragTo(slot); }
    @Override public boolean canTakeItemForPickAll(net.minecraft.world.item.ItemStack stack, Slot slot) { return slot.isActive() && super.canTakeItemForPickAll(stack, slot); }
    @Override public void removed(net.minecraft.world.entity.player.Player player) { super.removed(player); machine.stopOpen(player); }
}
