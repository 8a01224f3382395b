/*
 * Builds the pedestal machine's menu on both sides and keeps it in sync. The menu shows 14 machine
 * slots and the 36 player slots, and mirrors four machine settings values through data slots. Menu
 * order is 0..2 main inputs, 3 output, 4..30 main inventory, 31..39 hotbar, 40..43 upgrade cards
 * and 44..49 extra inputs, plus an optional multiplication slot at 50. The quick-move index
 * constants depend on that order. A configuration flag deactivates every page slot, and the click,
 * drag, pick-all and shift-click code all check isActive first. clickMenuButton handles the server
 * side of page, auto-export and output-side buttons.
 */
package com.zendetor;

import com.zendetor.processing.AltarInputs;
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

/**
 * Container menu for the Infusion Pedesta.
 * <p>
 * Menu slots 0..2 are the main inputs and 3 is the output, followed by the
 * player's main inventory and hotbar, four upgrade card slots and six extra
 * input slots. A configuration page hides all of them while it is open.
 */
public final class InfusionPedestaMenu extends AbstractContainerMenu {
    public static final int IMAGE_WIDTH = 176;
    public static final int IMAGE_HEIGHT = 178;
    public static final int WORK_OFFSET_X = 11;
    public static final int INPUT_X = 64, INPUT_Y = 22;
    public static final int OUTPUT_X = 120, OUTPUT_Y = 41;
    public static final int PLAYER_X = 8, PLAYER_Y = 94;
    public static final int HOTBAR_Y = 152;
    public static final int SLOT_SPACING = 18;
    public static final int SETTINGS_COUNT = 4;
    public static final int TOGGLE_AUTO_EXPORT = 0;
    public static final int MAIN_PAGE = 100;
    public static final int CONFIGURATION_PAGE = 102;
    public static final int UPGRADE_X = 180, UPGRADE_Y = 5;
    public static final int UPGRADE_PANEL_WIDTH = 24, UPGRADE_PANEL_HEIGHT = 80;
    /**
     * Menu indices, end-exclusive: 4..30 main inventory, 31..39 hotbar, and PLAYER_END 40 is where
     * the upgrade cards begin.
     */
    private static final int PLAYER_START = 4, HOTBAR_START = 31, PLAYER_END = 40;
    /**
     * Upgrade card menu indices 40..43, end-exclusive, used as the target range when
     * shift-clicking a card.
     */
    public static final int UPGRADE_MENU_START = 40, UPGRADE_MENU_END = 44;

    /**
     * Machine container with at least 14 slots: 0..2 main inputs, 3 output and 4..7 upgrade cards;
     * the extra inputs use whatever indices AltarInputs.slot returns.
     */
    private final Container altar;
    /**
     * Index 0 is the auto-export flag, 1 the output side bitmask, 2 the progress counter and 3 the
     * duration that progress is divided by.
     */
    private final ContainerData outputSettings;
    /**
     * Not a data slot, so each side keeps its own copy: the server changes it in clickMenuButton
     * and the client through setConfigurationOpen.
     */
    private boolean configurationOpen;
    /**
     * Kept so InputSlot can ask for the player's level when testing placements.
     */
    private final Player owner;

    /**
     * Client-side constructor: a 14-slot placeholder that allows 64 of any item per slot, which
     * the server's slot sync then fills.
     */
    public InfusionPedestaMenu(int containerId, Inventory playerInventory) {
        this(containerId, playerInventory, new SimpleContainer(14) {
            @Override public int getMaxStackSize(ItemStack stack) {
                return 64;
            }
        });
    }

    public InfusionPedestaMenu(int containerId, Inventory playerInventory, Container altar) {
        super(ModMenus.AE_INFUSION_PEDESTA.get(), containerId);
        // Fails fast if the container has fewer than 14 slots, because the fixed indices below
        // reach slot 13.
        checkContainerSize(altar, 14);
        this.altar = altar;
        this.owner = playerInventory.player;
        // A real machine shares its own settings object, so writes in clickMenuButton change the
        // machine directly; otherwise a blank four-value holder is filled by sync.
        this.outputSettings = altar instanceof InfusionPedestaBlockEntity machine
                ? machine.getOutputSettings() : new SimpleContainerData(SETTINGS_COUNT);
        checkContainerDataCount(this.outputSettings, SETTINGS_COUNT);
        this.addDataSlots(this.outputSettings);
        altar.startOpen(playerInventory.player);

        // Slots must be added in the same order on client and server, because clicks are matched
        // by menu index.
        for (int i = 0; i < 3; i++) {
            this.addSlot(new InputSlot(i, INPUT_X, INPUT_Y + i * SLOT_SPACING));
        }
        // Output slot: it can be emptied but never filled by hand.
        this.addSlot(new PageSlot(altar, 3, OUTPUT_X, OUTPUT_Y) {
            @Override public boolean mayPlace(ItemStack stack) { return false; }
        });
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Inventory indices 9..35 are the three main rows; 0..8 are the hotbar added next.
                this.addSlot(new PageSlot(playerInventory, column + row * 9 + 9,
                        PLAYER_X + column * SLOT_SPACING, PLAYER_Y + row * SLOT_SPACING));
            }
        }
        for (int column = 0; column < 9; column++) {
            this.addSlot(new PageSlot(playerInventory, column, PLAYER_X + column * SLOT_SPACING, HOTBAR_Y));
        }
        for (int slot = 0; slot < 4; slot++) {
            // Machine slots 4..7 each take a single accepted upgrade card, stacked vertically
            // beside the panel.
            this.addSlot(new PageSlot(altar, 4 + slot,
                    UPGRADE_X, UPGRADE_Y + slot * SLOT_SPACING) {
                @Override public boolean mayPlace(ItemStack stack) {
                    return InfusionUpgradeCards.accepts(stack);
                }

                @Override public int getMaxStackSize() {
                    return 1;
                }
            });
        }
        for (int slot = 0; slot < 6; slot++) {
            // The first three extra inputs sit two columns left of the main inputs and the next
            // three one column left; for example, slot 4 lands at x 46 and y 40.
            this.addSlot(new InputSlot(AltarInputs.slot(slot + 3),
                    INPUT_X - (slot < 3 ? 2 * SLOT_SPACING : SLOT_SPACING), INPUT_Y + slot % 3 * SLOT_SPACING));
        }
        // Added last so the fixed indices above stay valid; its supplier hides it while the
        // configuration page is open.
        if (MultiplicationUpgrade.enabled()) {
            this.addSlot(new MultiplicationSlot(altar, 180, 77, () -> !configurationOpen));
        }
    }

    @Override public boolean stillValid(Player player) {
        return this.altar.stillValid(player);
    }

    public boolean isAutoExportEnabled() {
        return this.outputSettings.get(TOGGLE_AUTO_EXPORT) != 0;
    }

    /**
     * Progress is counter divided by duration, clamped to 0..1; for example 30 of 120 gives 0.25,
     * and a zero duration gives 0 instead of dividing by zero.
     */
    public double getProcessingProgress() {
        int duration = this.outputSettings.get(3);
        return duration > 0 ? Math.clamp((double) this.outputSettings.get(2) / duration, 0.0, 1.0) : 0.0;
    }

    public boolean isOutputSideEnabled(InfusionOutputSide side) {
        // Tests this side's bit in the shared output side bitmask.
        return (this.outputSettings.get(1) & side.mask()) != 0;
    }

    @Override public boolean clickMenuButton(Player player, int buttonId) {
        // Only the server acts on buttons, and only for the player who has this menu open and can
        // still reach the machine.
        if (player.level().isClientSide || player.isSpectator() || player.containerMenu != this || !this.stillValid(player)) {
            return false;
        }

        if (buttonId == MAIN_PAGE || buttonId == CONFIGURATION_PAGE) {
            // The configuration page can only open while auto-export is on.
            if (buttonId == CONFIGURATION_PAGE && !isAutoExportEnabled()) return false;
            this.setConfigurationOpen(buttonId == CONFIGURATION_PAGE);
        } else if (buttonId == TOGGLE_AUTO_EXPORT) {
            this.outputSettings.set(TOGGLE_AUTO_EXPORT, this.isAutoExportEnabled() ? 0 : 1);
            // Turning auto-export off also closes the configuration page on the server.
            if (!this.isAutoExportEnabled()) this.configurationOpen = false;
        } else {
            InfusionOutputSide side = InfusionOutputSide.fromButtonId(buttonId);
            // Ids that match no output side are rejected, as is any side change while auto-export
            // is off.
            if (side == null || !this.isAutoExportEnabled()) return false;
            // XOR flips just this side's bit and leaves the other sides unchanged.
            this.outputSettings.set(1, this.outputSettings.get(1) ^ side.mask());
        }
        // Pushes the changed settings to the client at once.
        this.broadcastChanges();
        return true;
    }

    public void setConfigurationOpen(boolean configurationOpen) {
        this.configurationOpen = configurationOpen;
    }

    /**
     * Slot that disappears while the configuration page is open.
     */
    private class PageSlot extends Slot {
        PageSlot(Container inventory, int slot, int x, int y) {
            super(inventory, slot, x, y);
        }

        @Override public boolean isActive() {
            return !InfusionPedestaMenu.this.configurationOpen;
        }
    }

    /**
     * Machine input slot whose placement rule depends on the player's level.
     */
    private class InputSlot extends PageSlot {
        InputSlot(int index, int x, int y) {
            super(InfusionPedestaMenu.this.altar, index, x, y);
        }

        @Override public boolean mayPlace(ItemStack stack) {
            return AltarInputs.accepts(InfusionPedestaMenu.this.owner.level(), stack);
        }

        /**
         * Caps a placement at the slot limit or the item's own limit, whichever is lower; for
         * example, an item that stacks to 16 gets 16 even though the container allows 64.
         */
        @Override public int getMaxStackSize(ItemStack stack) {
            return Math.min(getMaxStackSize(), stack.getMaxStackSize());
        }

        @Override public ItemStack remove(int amount) {
            // An input pile can hold more than the item's stack limit, so one removal never takes
            // more than a single normal stack.
            return super.remove(Math.min(amount, getItem().getMaxStackSize()));
        }

        /**
         * Only pickup rules are checked, so existing contents can still be changed even if the
         * item would now fail mayPlace.
         */
        @Override public boolean allowModification(Player player) {
            return mayPickup(player);
        }
    }

    @Override public ItemStack quickMoveStack(Player player, int slotIndex) {
        // The multiplication helper returns null when it does not handle the move, and any other
        // value is returned as is.
        ItemStack multiplicationMove = MultiplicationMenus.quickMove(this, player, slotIndex);
        if (multiplicationMove != null) return multiplicationMove;

        if (slotIndex < 0 || slotIndex >= this.slots.size()) return ItemStack.EMPTY;
        Slot slot = this.slots.get(slotIndex);
        if (!slot.isActive() || !slot.hasItem() || !slot.mayPickup(player)) return ItemStack.EMPTY;

        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        // From the player's slots, cards go only to upgrade slots; other items try every input
        // slot and then swap between main inventory and hotbar.
        if (slotIndex >= PLAYER_START && slotIndex < PLAYER_END) {
            if (InfusionUpgradeCards.accepts(stack)) {
                if (!this.moveItemStackTo(stack, UPGRADE_MENU_START, UPGRADE_MENU_END, false)) return ItemStack.EMPTY;
            } else if (!AltarTransfers.move(stack,
                    this.slots.stream().filter(target -> target instanceof InputSlot).toList())) {
                if (slotIndex < HOTBAR_START) {
                    if (!this.moveItemStackTo(stack, HOTBAR_START, PLAYER_END, false)) return ItemStack.EMPTY;
                } else if (!this.moveItemStackTo(stack, PLAYER_START, HOTBAR_START, false)) {
                    return ItemStack.EMPTY;
                }
            }
        } else if (!AltarTransfers.move(stack, this.slots.subList(PLAYER_START, PLAYER_END).reversed())) {
            return ItemStack.EMPTY;
        }
        // An unchanged count means nothing moved, and the empty return tells the caller to stop.
        if (stack.getCount() == original.getCount()) return ItemStack.EMPTY;
        // An emptied slot is cleared through setByPlayer; a partly moved stack only marks the slot
        // changed.
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
        slot.onTake(player, stack);
        return original;
    }

    @Override public boolean canDragTo(Slot slot) {
        // Hidden slots and input piles already above the item's stack limit reject drag-splitting.
        return slot.isActive() && slot.getItem().getCount() <= slot.getItem().getMaxStackSize()
                && super.canDragTo(slot);
    }

    @Override public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
        // Double-click collecting skips hidden slots.
        return slot.isActive() && super.canTakeItemForPickAll(stack, slot);
    }

    @Override public void clicked(int index, int button, ClickType type, Player player) {
        if (index >= 0 && index < this.slots.size()) {
            Slot slot = this.slots.get(index);
            // Clicks on hidden slots are ignored completely.
            if (!slot.isActive()) return;
            ItemStack existing = slot.getItem();
            // Oversized input piles get custom handling; every other click uses the vanilla logic.
            if (slot instanceof InputSlot && existing.getCount() > existing.getMaxStackSize()) {
                if (type == ClickType.PICKUP) {
                    if (getCarried().isEmpty()) {
                        // Left click asks for the whole pile and right click for half rounded up,
                        // and safeTake caps either at one stack; for example, 100 stone gives 64
                        // or 50.
                        ItemStack taken = slot.safeTake(button == 0
                                ? existing.getCount()
                                : (existing.getCount() + 1) / 2, existing.getMaxStackSize(), player);
                        this.setCarried(taken);
                    }
                    // With a non-empty cursor, a click on an oversized pile does nothing, so it is
                    // never merged or swapped.
                    return;
                }
                if (type == ClickType.SWAP) {
                    // Number keys 0..8 and the offhand key 40 move one full stack, but only into
                    // an empty inventory slot.
                    if ((button >= 0 && button < 9 || button == 40)
                            && player.getInventory().getItem(button).isEmpty()) {
                        player.getInventory().setItem(button,
                                slot.safeTake(existing.getMaxStackSize(), existing.getMaxStackSize(), player));
                    }
                    return;
                }
            }
        }
        super.clicked(index, button, type, player);
    }

    @Override public void removed(Player player) {
        super.removed(player);
        // Pairs with the startOpen call in the constructor.
        this.altar.stopOpen(player);
    }
}
