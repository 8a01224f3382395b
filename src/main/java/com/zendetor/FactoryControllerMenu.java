/*
 * Server and client menu for a factory controller: two upgrade-card slots, the player inventory,
 * an optional multiplication slot and a creative-card slot, plus two synced integer tables. One
 * table comes from the controller and carries its state; the other is built here and carries the
 * upgrade page's selection, installed, ready and action-flag values. On the server,
 * broadcastChanges recomputes the upgrade table at most every 5 game ticks, syncs both tables,
 * then sends a feedback packet listing missing patterns or ingredients. Button clicks run only on
 * the server and change the controller or start upgrade installs and crafting orders. The client
 * constructor has no block entity and reads everything from the synced tables.
 */
package com.zendetor;

import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;

import com.zendetor.factory.FactoryStructure;
import com.zendetor.factory.FactoryStructures;
import com.zendetor.factory.FactoryUpgradeFeedback;
import com.zendetor.factory.FactoryUpgradeOrders;
import com.zendetor.factory.FactoryUpgrades;
import com.zendetor.production.MultiplicationMenus;
import com.zendetor.production.MultiplicationSlot;
import com.zendetor.production.MultiplicationUpgrade;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public final class FactoryControllerMenu extends AbstractContainerMenu {
    public static final int IMAGE_WIDTH = 176;
    public static final int BASE_HEIGHT = 119;
    /**
     * Base height plus 85, giving 204 pixels in all.
     */
    public static final int IMAGE_HEIGHT = BASE_HEIGHT + 85;
    public static final int UPGRADE_X = 180;
    public static final int UPGRADE_Y = 8;
    public static final int SLOT_SPACING = 18;
    public static final int UPGRADE_PANEL_WIDTH = 24;
    public static final int UPGRADE_PANEL_HEIGHT = 44;

    public static final int PLAYER_X = 8;
    public static final int PLAYER_Y = 126;
    /**
     * 58 below the main inventory's top row, so the hotbar sits at y 184.
     */
    public static final int HOTBAR_Y = PLAYER_Y + 58;
    /**
     * Slot indices 0 and 1 are the standard upgrade slots, 2 to 28 the main inventory and 29 to 37
     * the hotbar; PLAYER_END is exclusive.
     */
    public static final int PLAYER_START = 2;
    public static final int PLAYER_END = 38;

    /**
     * Size of the controller's table; index 24 is the highest read below.
     */
    public static final int DATA_COUNT = 25;
    /**
     * Button ids sent through clickMenuButton. SELECT_UPGRADE to INSTALL_UPGRADES minus one pick
     * an upgrade by offset, so 212 toggles the third upgrade.
     */
    public static final int TOGGLE_PROJECTION = 201;
    public static final int PLACE_STRUCTURE = 202;
    public static final int DISMANTLE_STRUCTURE = 203;
    public static final int SELECT_UPGRADE = 210;
    public static final int INSTALL_UPGRADES = 215;
    public static final int ORDER_UPGRADES = 216;
    public static final int CANCEL_UPGRADE_ORDER = 217;

    private final Container controllerInventory;
    private final ContainerData data;
    private final FactoryControllerBlockEntity controller;
    private final Inventory playerInventory;
    /**
     * Five values built by this menu: 0 upgrade-page flag, 1 selection mask, 2 installed mask, 3
     * ready mask, 4 action flags.
     */
    private final ContainerData upgradeData = new SimpleContainerData(5);
    private final boolean upgradeController;
    private final Slot creativeSlot;
    /**
     * Bit mask of upgrades the player has picked. It is kept only here on the server and cleared
     * of bits that become installed.
     */
    private int selection;
    /**
     * Sentinel that forces a refresh on the first broadcast.
     */
    private long lastUpgradeRefresh = Long.MIN_VALUE;
    private List<AEKey> missingUpgradePatterns = List.of();
    private FactoryUpgradeOrders.Attempt upgradeAttempt;
    private FactoryUpgradeFeedback upgradeFeedback;

    /**
     * Client constructor: a blank container and blank table that the server's slot and data sync
     * fill in.
     */
    public FactoryControllerMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, new SimpleContainer(FactoryControllerBlockEntity.UPGRADE_COUNT), new SimpleContainerData(DATA_COUNT), null);
    }

    public FactoryControllerMenu(int containerId, Inventory inventory, FactoryControllerBlockEntity controller) {
        this(containerId, inventory, controller, controller.getMenuData(), controller);
    }

    private FactoryControllerMenu(
            int containerId,
            Inventory inventory,
            Container controllerInventory,
            ContainerData data,
            FactoryControllerBlockEntity controller
    ) {
        super(ModMenus.AE_FACTORY_CONTROLLER.get(), containerId);
        // Both sizes are checked so the slot indices and table indices used below cannot run past
        // the backing storage.
        checkContainerSize(controllerInventory, FactoryControllerBlockEntity.UPGRADE_COUNT);
        checkContainerDataCount(data, DATA_COUNT);
        this.controllerInventory = controllerInventory;
        this.data = data;
        this.controller = controller;
        this.playerInventory = inventory;
        this.upgradeController = controller != null && controller.isUpgradeController();
        addDataSlots(data);
        addDataSlots(upgradeData);
        // Only the server knows the controller type; the client starts at 0 and gets this value
        // through the data sync registered just above.
        upgradeData.set(0, upgradeController ? 1 : 0);
        controllerInventory.startOpen(inventory.player);

        // Both standard upgrade slots share one x position and sit 18 pixels apart, at y 8 and 26.
        for (int slot = 0; slot < 2; slot++) {
            addSlot(new Slot(controllerInventory, slot, UPGRADE_X, UPGRADE_Y + slot * SLOT_SPACING) {
                @Override
                public boolean isActive() {
                    // A slot that has been turned off stays active while it still holds a card, so
                    // the player can take it out.
                    return standardUpgradeSlotEnabled(getContainerSlot()) || hasItem();
                }
                @Override
                public boolean mayPickup(Player player) {
                    return isActive();
                }
                @Override
                public boolean mayPlace(ItemStack stack) {
                    FactoryUpgradeCards.Kind kind = FactoryUpgradeCards.type(stack);
                    // Only recognised upgrade cards go in, and on the server the block entity also
                    // has to accept the stack for that slot.
                    return standardUpgradeSlotEnabled(getContainerSlot()) && kind != null && (controller == null
                            || controller.canPlaceItem(getContainerSlot(), stack));
                }
                @Override
                public int getMaxStackSize(ItemStack stack) {
                    FactoryUpgradeCards.Kind kind = FactoryUpgradeCards.type(stack);
                    // The limit depends on the card kind; any other item gets 0, so
                    // moveItemStackTo finds no room for it.
                    return kind == null ? 0 : kind.limit();
                }
            });
        }
        // Main inventory rows use inventory indices 9 to 35, filling menu slots 2 to 28.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                addSlot(new Slot(inventory, column + row * 9 + 9, PLAYER_X + column * SLOT_SPACING,
                        PLAYER_Y + row * SLOT_SPACING));
            }
        }
        // Hotbar uses inventory indices 0 to 8, filling menu slots 29 to 37.
        for (int column = 0; column < 9; column++) {
            addSlot(new Slot(inventory, column, PLAYER_X + column * SLOT_SPACING, HOTBAR_Y));
        }
        // Placed at the creative slot's position; it is active only off the upgrade page, while on
        // the client the creative slot is enabled only on the upgrade page.
        if (MultiplicationUpgrade.enabled()) {
            addSlot(new MultiplicationSlot(controllerInventory, UPGRADE_X, UPGRADE_Y + 2 * SLOT_SPACING,
                    () -> !upgradePage()));
        }
        // Added last, so its menu index is 38, or 39 when the multiplication slot exists;
        // quickMoveStack therefore uses creativeSlot.index rather than a constant.
        creativeSlot = addSlot(new Slot(controllerInventory, FactoryControllerBlockEntity.CREATIVE_SLOT, UPGRADE_X, UPGRADE_Y + 2 * SLOT_SPACING) {
            private boolean enabled() {
                // On the client this is worked out from the synced page flag, formed flag and card
                // availability; on the server the block entity decides.
                return controller == null ? upgradePage() && isFormed()
                        && FactoryUpgradeCards.creativeAvailable() : controller.upgradeSlotEnabled(
                        getContainerSlot());
            }
            @Override
            public boolean isActive() {
                return enabled() || hasItem();
            }
            @Override
            public boolean mayPickup(Player player) {
                return isActive();
            }
            @Override
            public boolean mayPlace(ItemStack stack) {
                return enabled() && FactoryUpgradeCards.isCreativeCard(stack);
            }
            @Override
            public int getMaxStackSize() {
                // The creative card never stacks beyond one in this slot.
                return 1;
            }
            @Override
            public int getMaxStackSize(ItemStack stack) {
                return 1;
            }
        });
    }

    /**
     * Slot 0 is always usable. Slot 1 is closed on the upgrade page unless the MEKANISM_STACK card
     * kind is available.
     */
    public boolean standardUpgradeSlotEnabled(int slot) {
        return slot == 0 || !upgradePage()
                || FactoryUpgradeCards.available(FactoryUpgradeCards.Kind.MEKANISM_STACK);
    }

    public int standardUpgradePanelHeight() {
        // Panel grows by 18 pixels per visible slot: 26 for one slot, 44 for two, 62 when the
        // creative slot also shows.
        return creativeSlot.isActive() ? 62 : getSlot(1).isActive() ? UPGRADE_PANEL_HEIGHT : 26;
    }

    public Slot creativeSlot() {
        return creativeSlot;
    }

    public boolean creativeMode() {
        // Getters below read fixed positions in the controller's table; the block entity must fill
        // the same positions.
        return data.get(24) != 0;
    }

    public boolean isFormed() {
        return data.get(0) != 0;
    }

    public int parallel() {
        return data.get(1);
    }

    public int durationTicks() {
        return data.get(2);
    }

    public boolean isAeConnected() {
        return data.get(3) != 0;
    }

    public boolean projectionEnabled() {
        return data.get(4) != 0;
    }

    public int dismantleClicks() {
        return data.get(5);
    }

    public int actionStatus() {
        return data.get(6);
    }

    public int actionAmount() {
        return data.get(7);
    }

    public int combinedCount(FactoryUpgradeCards.Kind kind) {
        // Counts per card kind start at position 8; progress sits at 12, so kind ordinals are
        // expected to stay below 4.
        return data.get(8 + kind.ordinal());
    }

    public int progress() {
        return data.get(12);
    }

    public int processingState() {
        return data.get(13);
    }

    public int illegalPatterns() {
        return data.get(14);
    }

    public int queuedTasks() {
        // Synced values travel in 16-bit pieces, so the count is rebuilt from a low half at 15 and
        // a high half at 22; low 1 and high 2 give 131073.
        return data.get(15) & 0xFFFF | (data.get(22) & 0xFFFF) << 16;
    }

    public int activeTasks() {
        // Same split as queuedTasks, with halves at 16 and 23.
        return data.get(16) & 0xFFFF | (data.get(23) & 0xFFFF) << 16;
    }

    public int chemicalPaused() {
        return data.get(17);
    }

    public boolean upgradePage() {
        return upgradeData.get(0) != 0;
    }

    public int selectedUpgrades() {
        return upgradeData.get(1);
    }

    public int installedUpgrades() {
        return upgradeData.get(2);
    }

    public int readyUpgrades() {
        return upgradeData.get(3);
    }

    public boolean canInstallUpgrades() {
        // Action flags: bit 1 install allowed, bit 2 ordering allowed, bit 4 order in progress,
        // bit 8 last order failed.
        return (upgradeData.get(4) & 1) != 0;
    }

    public boolean canOrderUpgrades() {
        return (upgradeData.get(4) & 2) != 0;
    }

    public boolean upgradeOrderBusy() {
        return (upgradeData.get(4) & 4) != 0;
    }

    public boolean upgradeOrderFailed() {
        return (upgradeData.get(4) & 8) != 0;
    }

    public FactoryUpgradeFeedback upgradeFeedback() {
        return upgradeFeedback;
    }

    /**
     * Client side: stores the feedback packet so the screen can show it.
     */
    public void receiveUpgradeFeedback(FactoryUpgradeFeedback feedback) {
        upgradeFeedback = feedback;
    }

    /**
     * Drops the local sources of feedback; the next syncUpgradeFeedback then sends an empty list
     * to clear the client.
     */
    private void clearUpgradeFeedback() {
        missingUpgradePatterns = List.of();
        upgradeAttempt = null;
    }

    private void syncUpgradeFeedback() {
        // Missing patterns take priority; otherwise the ingredients still missing from the running
        // order attempt are reported.
        boolean patterns = !missingUpgradePatterns.isEmpty();
        List<AEKey> materials = patterns ? missingUpgradePatterns : upgradeAttempt == null
                ? List.of() : upgradeAttempt.missingIngredients();
        // Nothing has been sent yet and nothing is missing, so no empty packet is sent.
        if (upgradeFeedback == null && materials.isEmpty()) return;
        FactoryUpgradeFeedback next = new FactoryUpgradeFeedback(
                containerId, patterns, materials);
        // Sent only when the content changed and the player still has this exact menu open; the
        // stored copy then stops repeats.
        if (!next.equals(upgradeFeedback)
                && playerInventory.player instanceof ServerPlayer player
                && player.containerMenu == this) {
            upgradeFeedback = next;
            PacketDistributor.sendToPlayer(player, next);
        }
    }

    /**
     * Server only, as it reads the block entity. It rebuilds the upgrade table from the world
     * structure, the AE grid and the player's items.
     */
    private void refreshUpgrades() {
        var orders = controller.upgradeOrders();
        int flags = (orders.busy() ? 4 : 0)
                | (orders.failed() ? 8 : 0);
        int installed = 0;
        int ready = 0;
        if (controller.isUpgradeController()) {
            var structure = FactoryStructures.view(controller.getLevel());
            var formation = controller.formation();
            var structureDefinition = FactoryStructure.definition();
            installed = structureDefinition.installedUpgrades(structure, formation);
            // Picking a now-installed upgrade makes old shortage feedback stale.
            if ((selection & installed) != 0) {
                clearUpgradeFeedback();
            }
            selection &= ~installed;
            if (selection != 0) {
                // Players in instant-build mode need no materials, so no sources are built and
                // every plannable upgrade counts as ready.
                boolean creative = playerInventory.player.getAbilities().instabuild;
                var grid = creative ? null : controller.upgradeGrid();
                // Materials come from the grid's storage when a grid exists, and from the player
                // inventory.
                var sources = creative ? null : new FactoryUpgrades.MaterialSources(grid == null ? null
                        : grid.getStorageService().getInventory(), playerInventory,
                        IActionSource.ofPlayer(playerInventory.player, controller));
                // Each selected upgrade is costed on its own to light its ready bit; a null plan
                // means it cannot be built now.
                for (var upgrade : FactoryStructure.Upgrade.values()) {
                    if ((selection & upgrade.bit()) != 0) {
                        var part = FactoryUpgrades.plan(
                                structure, formation, upgrade.bit());
                        if (part != null && (creative || sources.fund(part).missing().isEmpty())) {
                            ready |= upgrade.bit();
                        }
                    }
                }
                // The whole selection is then costed together, since shared materials may cover
                // each upgrade alone but not all of them at once.
                var plan = FactoryUpgrades.plan(structure, formation, selection);
                if (plan != null) {
                    if (creative || sources.fund(plan).missing().isEmpty()) {
                        flags |= 1;
                    } else if (grid != null && !orders.busy()) {
                        flags |= 2;
                    }
                }
            }
        }
        upgradeData.set(1, selection);
        upgradeData.set(2, installed);
        upgradeData.set(3, ready);
        upgradeData.set(4, flags);
    }

    @Override
    public void broadcastChanges() {
        // The refresh is throttled to once every 5 game ticks because planning and funding walk
        // the structure and the storage.
        if (upgradeController) {
            long now = playerInventory.player.level().getGameTime();
            if (lastUpgradeRefresh == Long.MIN_VALUE
                    || now - lastUpgradeRefresh >= 5) {
                lastUpgradeRefresh = now;
                refreshUpgrades();
            }
        }
        // Feedback is sent after the table sync so the client has the matching flags when the
        // packet arrives.
        super.broadcastChanges();
        if (upgradeController) {
            syncUpgradeFeedback();
        }
    }

    public List<GenericStack> taskDisplay() {
        if (controller != null) {
            return controller.taskDisplay();
        }
        // Client path: looks up the block entity in the player's level at the synced position.
        var entity = playerInventory.player.level().getBlockEntity(controllerPosition());
        return entity instanceof FactoryControllerBlockEntity factory ? factory.taskDisplay() : List.of();
    }

    public BlockPos controllerPosition() {
        if (controller != null) {
            return controller.getBlockPos();
        }
        long position = 0;
        for (int index = 0; index < 4; index++) {
            // Positions 18 to 21 each hold 16 bits of the packed BlockPos long, lowest piece
            // first.
            position |= ((long) data.get(18 + index) & 0xFFFF) << (index * 16);
        }
        return BlockPos.of(position);
    }

    @Override
    public boolean stillValid(Player player) {
        return controller == null || controller.stillValid(player);
    }

    @Override
    public boolean clickMenuButton(Player player, int buttonId) {
        // Accepted only on the server, for a non-spectator whose open menu is this one and who may
        // still use the controller.
        if (!player.level().isClientSide && controller != null && !player.isSpectator()
                && player.containerMenu == this && stillValid(player)) {
            // Upgrade controller menus handle only upgrade buttons; projection, place and
            // dismantle ids fall through to the final else and return false.
            if (upgradeController) {
                // Upgrade actions are refused while the cursor holds an item or the player may not
                // interact at the controller's position.
                if (!getCarried().isEmpty()
                        || !player.level().mayInteract(player, controller.getBlockPos())) {
                    return false;
                }
                // Cancelling is checked before the controller type, so a running order can still
                // be stopped.
                if (buttonId == CANCEL_UPGRADE_ORDER
                        && controller.upgradeOrders().busy()) {
                    controller.upgradeOrders().cancel();
                    clearUpgradeFeedback();
                } else if (!controller.isUpgradeController()) {
                    return false;
                } else {
                    // Flags are recomputed first so the install and order checks below see the
                    // current world and storage, not the last throttled values.
                    refreshUpgrades();
                    if (buttonId >= SELECT_UPGRADE && buttonId < INSTALL_UPGRADES) {
                        var upgrade = FactoryStructure.Upgrade.values()[buttonId - SELECT_UPGRADE];
                        // Installed or unavailable upgrades cannot be toggled; a second click on a
                        // picked one removes it again.
                        if ((installedUpgrades() & upgrade.bit()) != 0
                                || !FactoryStructure.definition().upgradeAvailable(upgrade)) {
                            return false;
                        }
                        selection ^= upgrade.bit();
                        clearUpgradeFeedback();
                    } else if (buttonId == INSTALL_UPGRADES && canInstallUpgrades()) {
                        if (FactoryOperations.installUpgrades(
                                controller, player, selection)) {
                            // The selection resets only when the install reports success.
                            selection = 0;
                            clearUpgradeFeedback();
                        }
                    } else if (buttonId == ORDER_UPGRADES && canOrderUpgrades()) {
                        var grid = controller.upgradeGrid();
                        var plan = FactoryUpgrades.plan(FactoryStructures.view(player.level()),
                                controller.formation(), selection);
                        if (grid == null || plan == null) return false;
                        var requestSource = IActionSource.ofPlayer(player, controller);
                        var shortages = new FactoryUpgrades.MaterialSources(
                                grid.getStorageService().getInventory(),
                                playerInventory, requestSource).fund(plan).missing();
                        // With nothing short, ordering is refused; installing is the path in that
                        // case.
                        if (shortages.isEmpty()) return false;
                        clearUpgradeFeedback();
                        // When any shortage has no crafting pattern, no order starts and those
                        // keys are reported instead.
                        missingUpgradePatterns = FactoryUpgradeOrders.missingPatterns(
                                grid.getCraftingService(), shortages.keySet());
                        if (missingUpgradePatterns.isEmpty()) {
                            var attempt = new FactoryUpgradeOrders.Attempt();
                            if (!controller.upgradeOrders().start(
                                    grid, shortages, requestSource, attempt)) {
                                return false;
                            }
                            upgradeAttempt = attempt;
                        }
                    } else {
                        return false;
                    }
                }
                // Refreshes again so the synced table shows the click's effect right away.
                refreshUpgrades();
            } else if (buttonId == TOGGLE_PROJECTION) {
                controller.toggleProjection();
            } else if (buttonId == PLACE_STRUCTURE) {
                FactoryOperations.place(controller, player);
            } else if (buttonId == DISMANTLE_STRUCTURE) {
                controller.recordDismantleClick(player);
            } else {
                return false;
            }
            // Pushes the change now instead of waiting for the next tick.
            broadcastChanges();
            return true;
        }
        return false;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Multiplication cards are tried first, except on the upgrade page.
        var multiplication = upgradePage() ? null : MultiplicationMenus.quickMove(this, player, index);
        if (multiplication != null) return multiplication;
        if (index < 0 || index >= slots.size()) {
            return ItemStack.EMPTY;
        }
        Slot slot = slots.get(index);
        if (!slot.hasItem() || !slot.mayPickup(player)) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        // Items leave the controller slots for the player inventory, searched from the hotbar end
        // first.
        if (index < PLAYER_START || slot == creativeSlot) {
            if (!moveItemStackTo(stack, PLAYER_START, PLAYER_END, true)) return ItemStack.EMPTY;
        } else if (FactoryUpgradeCards.isCreativeCard(stack)
                && moveItemStackTo(stack, creativeSlot.index, creativeSlot.index + 1, false)) {
            // moved into the creative card slot
        } else if (FactoryUpgradeCards.type(stack) != null && moveItemStackTo(stack, 0, 2, false)) {
            // moved into the standard upgrade slots
        } else if (index < 29) {
            // Main inventory items that fit no controller slot go to the hotbar, and hotbar items
            // go to the main inventory.
            if (!moveItemStackTo(stack, 29, PLAYER_END, false)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(stack, PLAYER_START, 29, false)) {
            return ItemStack.EMPTY;
        }
        // An unchanged count returns EMPTY, which stops the shift-click loop calling this again.
        if (stack.getCount() == original.getCount()) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        slot.onTake(player, stack);
        return original;
    }

    @Override
    protected boolean moveItemStackTo(ItemStack source, int start, int end, boolean reverse) {
        boolean moved = false;
        int original = source.getCount();
        for (int pass = 0; pass < 2 && !source.isEmpty(); pass++) {
            for (int step = 0; step < end - start && !source.isEmpty(); step++) {
                Slot target = slots.get(reverse ? end - 1 - step : start + step);
                if (!target.mayPlace(source)) continue;
                ItemStack destination = target.getItem();
                if (pass == 0 && (destination.isEmpty()
                        || !ItemStack.isSameItemSameComponents(destination, source))) {
                    continue;
                }
                if (pass == 1 && !destination.isEmpty()) {
                    continue;
                }
                // Capped by the slot's limit for this stack, which lets the upgrade card limits
                // apply; a non-positive value means the slot is full.
                int space = Math.min(source.getCount(), target.getMaxStackSize(source) - destination.getCount());
                if (space > 0) {
                    target.setByPlayer(source.copyWithCount(destination.getCount() + space));
                    source.shrink(space);
                    moved = true;
                }
            }
        }
        // Reports success when any items moved.
        return original != source.getCount() || moved;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // Balances the startOpen call made in the constructor.
        controllerInventory.stopOpen(player);
    }
}
