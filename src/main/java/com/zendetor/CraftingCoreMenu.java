/*
 * Builds the container menu for a 22-slot crafting core: sixteen material slots split over two
 * pages, an injector slot, a catalyst slot and four upgrade-card slots, then the player's
 * inventory, an optional multiplication slot and, in factory menus, a machine slot. Six synced
 * data values carry the auto-export toggle, output-side bitmask, progress, working and result
 * flags, and the query methods read them. Slot rules hang on two shared conditions: whether the
 * configuration page is open and whether a fusion machine is installed. Clicks and shift-clicks
 * that pass the guards run through inventoryChange, which hands back items from slots a smaller
 * injector locks, or rolls the change back when they cannot fit.
 */
package com.zendetor;

import com.zendetor.adaptive.AdaptiveKind;
import com.zendetor.fusion.CoreInjectors;
import com.zendetor.fusion.CoreInventory;
import com.zendetor.fusion.CoreRecipes;
import com.zendetor.production.MultiplicationMenus;
import com.zendetor.production.MultiplicationSlot;
import com.zendetor.production.MultiplicationUpgrade;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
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

public final class CraftingCoreMenu extends AbstractContainerMenu {
    /**
     * Screen layout in pixels; the upgrade panel sits at x 180, just right of the 176-wide
     * background.
     */
    public static final int IMAGE_WIDTH = 176;
    public static final int IMAGE_HEIGHT = 210;
    public static final int SLOT_SPACING = 18;
    public static final int PLAYER_X = 8;
    public static final int PLAYER_Y = 126;
    public static final int HOTBAR_Y = 184;
    public static final int UPGRADE_X = 180;
    public static final int UPGRADE_Y = 5;
    public static final int UPGRADE_PANEL_WIDTH = 24;
    public static final int UPGRADE_PANEL_HEIGHT = 80;
    /**
     * Number of data values synced from the core: 0 auto export, 1 output-side bitmask, 2
     * progress, 3 progress total, 4 working flag, 5 result flag.
     */
    public static final int SETTINGS_COUNT = 6;

    public static final int MACHINE_X = 151;
    public static final int MACHINE_Y = 7;

    /**
     * Button ids handled by clickMenuButton; any other id is looked up as an output side.
     */
    public static final int TOGGLE_AUTO_EXPORT = 0;
    public static final int MAIN_PAGE = 100;
    public static final int CONFIGURATION_PAGE = 102;

    /**
     * Menu slot indices: 0 to 15 materials, 16 injector, 17 catalyst, 18 to 44 main inventory, 45
     * to 53 hotbar, 54 to 57 upgrade cards; end values are exclusive.
     */
    public static final int PLAYER_START = 18;
    public static final int HOTBAR_START = 45;
    public static final int PLAYER_END = 54;
    public static final int UPGRADE_MENU_START = 54;
    public static final int UPGRADE_MENU_END = 58;

    /**
     * Core layout: materials 0 to 15, injector 16, catalyst 17, upgrade cards 18 to 21; menu
     * indices 0 to 17 match core indices.
     */
    private final Container core;
    private final ContainerData outputSettings;
    private final Inventory playerInventory;
    /**
     * Non-null only in the server menu built from a factory.
     */
    private final AdaptiveCompactFactoryBlockEntity factory;
    /**
     * Null in plain crafting core menus; its stack count, clamped to 1 to 8, scales material
     * limits.
     */
    private final Slot machineSlot;
    /**
     * Page state local to this menu, not a data slot; setConfigurationOpen and the toggle button
     * keep it false while auto export is off.
     */
    private boolean configurationOpen;
    /**
     * Set while inventoryChange runs, so a nested call runs its change directly instead of taking
     * a second snapshot.
     */
    private boolean changingInventory;

    /**
     * Client menu for a plain crafting core, backed by an empty 22-slot container that the menu
     * sync fills.
     */
    public CraftingCoreMenu(int id, Inventory inventory) {
        this(id, inventory, new SimpleContainer(22));
    }

    public CraftingCoreMenu(int id, Inventory inventory, Container core) {
        this(ModMenus.AE_CRAFTING_CORE.get(), id, inventory, core, null, null);
    }

    /**
     * Server factory menu: the factory supplies the fusion core container and also holds the
     * machine in its slot 10.
     */
    public CraftingCoreMenu(int id, Inventory inventory, AdaptiveCompactFactoryBlockEntity factory) {
        this(ModMenus.AE_ADAPTIVE_FUSION.get(), id, inventory, factory.fusion(), factory, factory);
    }

    /**
     * Client side of the factory menu; its core allows 512 per slot so synced stacks above normal
     * size fit, and a one-slot container holds the machine shown in the machine slot.
     */
    public static CraftingCoreMenu adaptiveClient(int id, Inventory inventory) {
        return new CraftingCoreMenu(ModMenus.AE_ADAPTIVE_FUSION.get(), id, inventory, new SimpleContainer(22) {
            @Override
            public int getMaxStackSize(ItemStack stack) {
                return 512;
            }
        }, null, new SimpleContainer(1));
    }

    private CraftingCoreMenu(
        MenuType<CraftingCoreMenu> type,
        int id,
        Inventory inventory,
        Container core,
        AdaptiveCompactFactoryBlockEntity factory,
        Container machineSlotContainer
    ) {
        super(type, id);
        // Both checks throw when the container or the data have fewer entries than this layout
        // needs.
        checkContainerSize(core, 22);
        this.core = core;
        this.factory = factory;
        this.playerInventory = inventory;
        // A CoreInventory exposes its live settings; any other container gets a local copy that
        // the data slots fill.
        this.outputSettings = core instanceof CoreInventory actual ? actual.getOutputSettings() : new SimpleContainerData(SETTINGS_COUNT);
        checkContainerDataCount(this.outputSettings, SETTINGS_COUNT);
        addDataSlots(this.outputSettings);
        // Paired with stopOpen in removed.
        core.startOpen(inventory.player);

        // Material slots use index page*8 + row*2 + column, so page 0 covers core slots 0 to 7 on
        // the left and page 1 covers 8 to 15 at x 124; e.g. page 1, row 2, column 1 is core slot
        // 13 at (142, 62).
        for (int page = 0; page < 2; page++) {
            for (int row = 0; row < 4; row++) {
                for (int column = 0; column < 2; column++) {
                    addSlot(new PageSlot(
                        core,
                        page * 8 + row * 2 + column,
                        (page == 0 ? 18 : 124) + column * SLOT_SPACING,
                        26 + row * SLOT_SPACING
                    ) {
                        // A slot past the unlocked count still shows while it holds an item so it
                        // can be emptied, but mayPlace below refuses new items there.
                        @Override
                        public boolean isActive() {
                            return super.isActive()
                                && (getContainerSlot() < unlockedSlots() || hasItem());
                        }

                        @Override
                        public boolean mayPlace(ItemStack item) {
                            return isActive()
                                && getContainerSlot() < unlockedSlots()
                                && super.mayPlace(item);
                        }

                        @Override
                        public int getMaxStackSize(ItemStack item) {
                            return materialsLimit(item);
                        }
                    });
                }
            }
        }

        // Injector slot: its tier decides how many material slots are unlocked, so it accepts and
        // releases items only while the core is not working.
        addSlot(new PageSlot(core, 16, 80, 26) {
            @Override
            public boolean mayPlace(ItemStack item) {
                return !isWorking()
                    && CoreInjectors.tier(item) >= 0
                    && super.mayPlace(item);
            }

            @Override
            public boolean mayPickup(Player player) {
                return !isWorking() && super.mayPickup(player);
            }

            @Override
            public int getMaxStackSize() {
                return CoreInjectors.MAX_COUNT;
            }
        });
        // Catalyst slot at core index 17; it refuses new items while the result flag is set and
        // shares the material stack limit.
        addSlot(new PageSlot(core, 17, 80, 80) {
            @Override
            public boolean mayPlace(ItemStack item) {
                return !isResult() && super.mayPlace(item);
            }

            @Override
            public int getMaxStackSize(ItemStack item) {
                return materialsLimit(item);
            }
        });

        // Main inventory rows use inventory indices 9 to 35, then the hotbar uses 0 to 8.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                addSlot(new PageSlot(inventory, column + row * 9 + 9, PLAYER_X + column * SLOT_SPACING, PLAYER_Y + row * SLOT_SPACING));
            }
        }
        for (int column = 0; column < 9; column++) {
            addSlot(new PageSlot(inventory, column, PLAYER_X + column * SLOT_SPACING, HOTBAR_Y));
        }
        // Upgrade cards occupy core slots 18 to 21, one card each; mayPlace checks the card itself
        // rather than the container's canPlaceItem.
        for (int slot = 0; slot < 4; slot++) {
            addSlot(new PageSlot(core, 18 + slot, UPGRADE_X, UPGRADE_Y + slot * SLOT_SPACING) {
                @Override
                public boolean mayPlace(ItemStack item) {
                    return isActive() && InfusionUpgradeCards.accepts(item);
                }

                @Override
                public int getMaxStackSize() {
                    return 1;
                }
            });
        }
        // When enabled this becomes menu index 58 and pushes the machine slot to 59; it backs onto
        // the factory when there is one and shows only on the main page with a fusion machine
        // installed.
        if (MultiplicationUpgrade.enabled()) {
            addSlot(new MultiplicationSlot(
                factory == null ? core : factory, UPGRADE_X, 77, () -> !configurationOpen && fusionInstalled()
            ));
        }
        // Machine slot reads factory slot 10, or slot 0 of the client's one-slot container, and
        // holds up to 8 machines.
        this.machineSlot = machineSlotContainer == null ? null : addSlot(new PageSlot(machineSlotContainer, factory == null ? 0 : 10, MACHINE_X, MACHINE_Y) {
            @Override
            public boolean mayPlace(ItemStack item) {
                return isActive() && AdaptiveKind.of(item).isFusion();
            }

            @Override
            public boolean mayPickup(Player player) {
                return isActive() && player != null && (factory == null || factory.canRemoveMachine(player));
            }

            @Override
            public int getMaxStackSize() {
                return 8;
            }

            // Before anything is taken, the factory must agree to evacuate; if that fails the
            // removal yields nothing.
            @Override
            public Optional<ItemStack> tryRemove(int amount, int limit, Player player) {
                if (amount <= 0 || limit <= 0 || !hasItem() || !mayPickup(player)) {
                    return Optional.empty();
                }
                if (factory != null && !factory.evacuateForMachineRemoval(player)) {
                    return Optional.empty();
                }
                return super.tryRemove(amount, limit, player);
            }
        });
    }

    public boolean hasMachineSlot() {
        return machineSlot != null;
    }

    /**
     * True when there is no machine slot at all, so plain core menus always count as installed.
     */
    private boolean fusionInstalled() {
        return machineSlot == null || AdaptiveKind.of(machineSlot.getItem()).isFusion();
    }

    /**
     * The machine count is clamped to 1 to 8 before scaling, so an empty machine slot still counts
     * as one, and plain menus always pass 1.
     */
    private int materialsLimit(ItemStack item) {
        return CoreInventory.materialLimit(item, machineSlot == null ? 1 : Math.clamp(machineSlot.getItem().getCount(), 1, 8));
    }

    @Override
    public boolean stillValid(Player player) {
        // Factory menus defer to the factory, others to the core container.
        return factory == null ? core.stillValid(player) : factory.stillValid(player);
    }

    @Override
    public void broadcastChanges() {
        // After syncing, a server factory menu whose fusion machine is gone hands the player to
        // the machine menu, but only with an empty cursor and while this menu is still the open
        // one.
        super.broadcastChanges();
        if (factory != null
            && !fusionInstalled()
            && getCarried().isEmpty()
            && playerInventory.player instanceof ServerPlayer player
            && player.containerMenu == this
            && stillValid(player)) {
            factory.openMachineMenu(player);
        }
    }

    public boolean isAutoExportEnabled() {
        return outputSettings.get(TOGGLE_AUTO_EXPORT) != 0;
    }

    /**
     * Unlocked material count comes from the injector in core slot 16.
     */
    public int unlockedSlots() {
        return CoreInjectors.unlocked(core.getItem(16));
    }

    public int injectorTier() {
        return CoreInjectors.tier(core.getItem(16));
    }

    public boolean isWorking() {
        return outputSettings.get(4) != 0;
    }

    public boolean isResult() {
        return outputSettings.get(5) != 0;
    }

    /**
     * Progress (value 2) over total (value 3) in whole percent, e.g. 30 of 120 gives 25; a total
     * of zero or less yields 0 instead of dividing by zero.
     */
    public int progressPercent() {
        return outputSettings.get(3) > 0
            ? Math.clamp(outputSettings.get(2) * 100 / outputSettings.get(3), 0, 100)
            : 0;
    }

    /**
     * Value 1 holds one bit per output side.
     */
    public boolean isOutputSideEnabled(InfusionOutputSide side) {
        return (outputSettings.get(1) & side.mask()) != 0;
    }

    public boolean isConfigurationOpen() {
        // Also hides the configuration page as soon as auto export reads off, without waiting for
        // a button.
        return configurationOpen && isAutoExportEnabled();
    }

    public void setConfigurationOpen(boolean open) {
        configurationOpen = open && isAutoExportEnabled();
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Buttons act only on the server, for a non-spectator who has this menu open and in range.
        if (player.level().isClientSide
            || player.isSpectator()
            || player.containerMenu != this
            || !stillValid(player)) {
            return false;
        }

        if (id == MAIN_PAGE || id == CONFIGURATION_PAGE) {
            // The configuration page opens only while auto export is on.
            if (id == CONFIGURATION_PAGE && !isAutoExportEnabled()) {
                return false;
            }
            setConfigurationOpen(id == CONFIGURATION_PAGE);
        } else if (id == TOGGLE_AUTO_EXPORT) {
            // Flips the toggle; turning it off also closes the configuration page.
            outputSettings.set(TOGGLE_AUTO_EXPORT, isAutoExportEnabled() ? 0 : 1);
            if (!isAutoExportEnabled()) {
                configurationOpen = false;
            }
        } else {
            InfusionOutputSide side = InfusionOutputSide.fromButtonId(id);
            if (side == null || !isConfigurationOpen()) {
                return false;
            }
            // XOR flips only this side's bit, e.g. bitmask 5 with mask 4 becomes 1.
            outputSettings.set(1, outputSettings.get(1) ^ side.mask());
        }
        // Sends the changed data values to the client at once.
        broadcastChanges();
        return true;
    }

    /**
     * Base for every slot here except the multiplication slot: all go dark while the configuration
     * page is open, and core slots also while no fusion machine is installed.
     */
    private class PageSlot extends Slot {
        PageSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean isActive() {
            return !isConfigurationOpen() && (container != core || fusionInstalled());
        }

        @Override
        public boolean mayPlace(ItemStack item) {
            return isActive() && container.canPlaceItem(getContainerSlot(), item);
        }

        @Override
        public boolean mayPickup(Player player) {
            return isActive();
        }

        /**
         * Caps by the item's own stack size; material and catalyst slots override this to allow
         * larger stacks.
         */
        @Override
        public int getMaxStackSize(ItemStack item) {
            return Math.min(getMaxStackSize(), item.getMaxStackSize());
        }

        @Override
        public Optional<ItemStack> tryRemove(int amount, int limit, Player player) {
            // Factory cores can hold stacks above normal size, so one take is limited to a single
            // ordinary stack, e.g. 200 of a 64-stack item gives 64.
            if (container == core && CraftingCoreMenu.this.hasMachineSlot() && hasItem()) {
                limit = Math.min(limit, getItem().getMaxStackSize());
            }
            return super.tryRemove(amount, limit, player);
        }
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Multiplication handling gets the first try; null means it did not handle this index.
        var multiplicationResult = MultiplicationMenus.quickMove(this, player, index);
        return multiplicationResult != null ? multiplicationResult : inventoryChange(player, () -> quickMove(player, index), ItemStack.EMPTY);
    }

    private ItemStack quickMove(Player player, int index) {
        // Nothing moves while the configuration page covers the slots.
        if (isConfigurationOpen() || index < 0 || index >= slots.size()) {
            return ItemStack.EMPTY;
        }

        Slot source = slots.get(index);
        if (!source.hasItem() || !source.mayPickup(player)) {
            return ItemStack.EMPTY;
        }

        ItemStack stack = source.getItem();
        ItemStack original = stack.copy();

        // A shift-clicked machine goes to the player, filling from the end of the hotbar
        // backwards, and only after both factory checks pass.
        if (source == machineSlot) {
            if (factory != null
                && (!factory.canFitFusionMachineAfterEvacuation(player) || !factory.evacuateForMachineRemoval(player))) {
                return ItemStack.EMPTY;
            }
            if (!moveItemStackTo(stack, PLAYER_START, PLAYER_END, true)) {
                return ItemStack.EMPTY;
            }
            source.setByPlayer(stack.isEmpty() ? ItemStack.EMPTY : stack);
            source.onTake(player, stack);
            return original;
        }

        // A fusion machine shift-clicked from the player's inventory goes only to the machine
        // slot, never to the core.
        if (machineSlot != null && source.container == playerInventory && AdaptiveKind.of(stack).isFusion()) {
            if (!moveItemStackTo(stack, machineSlot.index, machineSlot.index + 1, false)) {
                return ItemStack.EMPTY;
            }
            source.setByPlayer(stack.isEmpty() ? ItemStack.EMPTY : stack);
            return original;
        }

        // Items in any menu slot outside the player range go back to the player, filling from the
        // end of the hotbar backwards.
        if (index < PLAYER_START || index >= PLAYER_END) {
            if (!moveItemStackTo(stack, PLAYER_START, PLAYER_END, true)) {
                return ItemStack.EMPTY;
            }
        } else if (InfusionUpgradeCards.accepts(stack)) {
            if (!moveItemStackTo(stack, UPGRADE_MENU_START, UPGRADE_MENU_END, false)) {
                return ItemStack.EMPTY;
            }
        } else {
            // From the player, an item is tried in order: the injector slot if it has a tier, the
            // catalyst slot if recipes give it a catalyst limit, then the material slots; each
            // step takes only what the previous one left.
            if (CoreInjectors.tier(stack) >= 0) {
                moveItemStackTo(stack, 16, 17, false);
            }
            if (!stack.isEmpty() && CoreRecipes.catalystLimit(player.level(), stack) > 0) {
                moveItemStackTo(stack, 17, 18, false);
            }
            if (!stack.isEmpty()) {
                moveItemStackTo(stack, 0, 16, false);
            }
            // Any amount moved into the core ends the move here, after the core re-sorts its
            // automatic inputs; only a stack that fit nowhere falls through to the inventory and
            // hotbar exchange.
            if (stack.getCount() != original.getCount()) {
                if (core instanceof CoreInventory actual) {
                    actual.arrangeAutomaticInputs();
                }
                if (stack.isEmpty()) {
                    source.setByPlayer(ItemStack.EMPTY);
                } else {
                    source.setChanged();
                }
                source.onTake(player, stack);
                return original;
            }
            // Otherwise the stack moves between main inventory and hotbar.
            if (index < HOTBAR_START) {
                if (!moveItemStackTo(stack, HOTBAR_START, PLAYER_END, false)) {
                    return ItemStack.EMPTY;
                }
            } else if (!moveItemStackTo(stack, PLAYER_START, HOTBAR_START, false)) {
                return ItemStack.EMPTY;
            }
        }

        // An unchanged count means nothing moved, and EMPTY tells the caller so.
        if (stack.getCount() == original.getCount()) {
            return ItemStack.EMPTY;
        }

        if (stack.isEmpty()) {
            source.setByPlayer(ItemStack.EMPTY);
        } else {
            source.setChanged();
        }
        source.onTake(player, stack);
        return original;
    }

    @Override
    public void clicked(int slotId, int mouseButton, ClickType clickType, Player player) {
        // All clicks are ignored while the configuration page is open, and so are clicks on
        // inactive slots.
        if (isConfigurationOpen()) {
            return;
        }
        if (slotId >= 0 && slotId < slots.size()) {
            Slot target = slots.get(slotId);
            if (!target.isActive()) {
                return;
            }
            // The machine slot refuses hotbar swaps, drops, clones and pickups that would swap in
            // a different item; a pickup with an empty cursor or the same item passes.
            if (target == machineSlot
                && (clickType == ClickType.SWAP || clickType == ClickType.THROW || clickType == ClickType.CLONE
                    || clickType == ClickType.PICKUP && !getCarried().isEmpty()
                        && !ItemStack.isSameItemSameComponents(target.getItem(), getCarried())
                        && target.hasItem())) {
                return;
            }
            // Core stacks larger than their item's own stack size are kept safe from swaps, clones
            // and pickups that would replace them.
            if (machineSlot != null && target.container == core && target.hasItem()
                && target.getItem().getCount() > target.getItem().getMaxStackSize()
                && (clickType == ClickType.SWAP || clickType == ClickType.CLONE
                    || clickType == ClickType.PICKUP && !getCarried().isEmpty()
                        && !ItemStack.isSameItemSameComponents(target.getItem(), getCarried()))) {
                return;
            }
        }
        // The injector slot holds at most 16: no dropping from it and no hotbar swap that brings a larger stack.
        if (slotId == 16) {
            if (clickType == ClickType.THROW) {
                return;
            }
            // For SWAP, mouseButton is the inventory slot being exchanged: 0 to 8 for the hotbar,
            // or the offhand index.
            if (clickType == ClickType.SWAP
                && ((mouseButton >= 0 && mouseButton < Inventory.SELECTION_SIZE) || mouseButton == Inventory.SLOT_OFFHAND)
                && player.getInventory().getItem(mouseButton).getCount() > CoreInjectors.MAX_COUNT) {
                return;
            }
        }
        // The click runs inside inventoryChange so a lowered injector tier is handled afterwards.
        inventoryChange(player, () -> {
            super.clicked(slotId, mouseButton, clickType, player);
            return true;
        }, false);
    }

    @Override
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        int original = stack.getCount();
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int index = 0; index < end - start && !stack.isEmpty(); index++) {
                Slot slot = slots.get(reverse ? end - 1 - index : start + index);
                if (!slot.isActive() || !slot.mayPlace(stack)) {
                    continue;
                }
                ItemStack present = slot.getItem();
                if (pass == 0 && (present.isEmpty() || !ItemStack.isSameItemSameComponents(present, stack))
                    || pass == 1 && !present.isEmpty()) {
                    continue;
                }
                int limit = slot.getMaxStackSize(stack);
                int transfer = Math.max(0, Math.min(stack.getCount(), limit - present.getCount()));
                if (transfer != 0) {
                    slot.setByPlayer(stack.copyWithCount(present.getCount() + transfer));
                    stack.shrink(transfer);
                }
            }
        }
        // True when any count moved.
        return original != stack.getCount();
    }

    /**
     * Runs a slot change and keeps the unlock rule: if the change lowers the unlocked count, items
     * in newly locked material slots go back to the player, and if any cannot fit the core,
     * inventory, cursor and result flag are restored and rejected is returned.
     */
    private <T> T inventoryChange(Player player, Supplier<T> change, T rejected) {
        // Nested calls, e.g. quick move started from a click, skip snapshotting and leave the
        // check to the outer call.
        if (changingInventory) {
            return change.get();
        }

        changingInventory = true;
        // Snapshots everything a rollback must restore, copied so the change cannot alter them.
        List<ItemStack> coreSnapshot = snapshot(this.core);
        List<ItemStack> inventorySnapshot = snapshot(player.getInventory());
        ItemStack carried = getCarried().copy();
        boolean result = isResult();
        int unlockedSlots = unlockedSlots();
        try {
            T value = change.get();
            // Items in slots locked by a smaller injector go back to the player; if they don't fit, the change is undone.
            if (unlockedSlots() < unlockedSlots) {
                // Example: a change dropping the unlocked count from 8 to 4 empties core slots 4
                // to 15 into the player's inventory.
                for (int slot = unlockedSlots(); slot < 16; slot++) {
                    ItemStack item = this.core.getItem(slot).copy();
                    if (!item.isEmpty()) {
                        returnToInventory(player.getInventory(), item);
                        if (!item.isEmpty()) {
                            restore(this.core, coreSnapshot);
                            restore(player.getInventory(), inventorySnapshot);
                            setCarried(carried);
                            if (this.core instanceof CoreInventory actual) {
                                actual.restoreResultFlag(result);
                            }
                            return rejected;
                        }
                        // Cleared only after the whole copy found room.
                        this.core.setItem(slot, ItemStack.EMPTY);
                    }
                }
            }
            return value;
        } finally {
            // Reset even when the change throws, so later clicks are not treated as nested.
            changingInventory = false;
        }
    }

    /**
     * Copies each stack so later edits to the container leave the snapshot unchanged.
     */
    private static List<ItemStack> snapshot(Container container) {
        List<ItemStack> result = new ArrayList<>();
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            result.add(container.getItem(slot).copy());
        }
        return result;
    }

    /**
     * Writes copies back so the snapshot stays reusable, then marks the container changed.
     */
    private static void restore(Container container, List<ItemStack> snapshot) {
        for (int slot = 0; slot < snapshot.size(); slot++) {
            container.setItem(slot, snapshot.get(slot).copy());
        }
        container.setChanged();
    }

    /**
     * Same two-pass merge-then-empty fill over the main inventory and hotbar, capping each stack
     * at the smaller of the item and inventory limits; whatever stays in item did not fit.
     */
    private static void returnToInventory(Inventory inventory, ItemStack item) {
        for (int pass = 0; pass < 2 && !item.isEmpty(); pass++) {
            for (int slot = 0; slot < inventory.items.size() && !item.isEmpty(); slot++) {
                ItemStack present = inventory.getItem(slot);
                if (pass == 0 && (present.isEmpty() || !ItemStack.isSameItemSameComponents(present, item))
                    || pass == 1 && !present.isEmpty()) {
                    continue;
                }
                int transfer = Math.max(0, Math.min(item.getCount(), Math.min(item.getMaxStackSize(), inventory.getMaxStackSize()) - present.getCount()));
                if (transfer > 0) {
                    inventory.setItem(slot, item.copyWithCount(present.getCount() + transfer));
                    item.shrink(transfer);
                }
            }
        }
        inventory.setChanged();
    }

    @Override
    public boolean canDragTo(Slot slot) {
        // Drag-splitting skips inactive slots, and the injector slot while the core works.
        return slot.isActive()
            && (slot.index != 16 || !isWorking())
            && super.canDragTo(slot);
    }

    @Override
    public boolean canTakeItemForPickAll(ItemStack carried, Slot slot) {
        // Double-click collecting never pulls from the machine slot, inactive slots or a working
        // injector.
        return slot != machineSlot
            && slot.isActive()
            && (slot.index != 16 || !isWorking())
            && super.canTakeItemForPickAll(carried, slot);
    }

    @Override
    public void removed(Player player) {
        // Closes the core opened in the constructor.
        super.removed(player);
        core.stopOpen(player);
    }
}
