/*
 * Runs one container menu for both the sieve and the hammer variant, which differ in menu type,
 * tool validation and the compact option. It lays out 9 input slots, 16 output slots, one tool
 * slot, the 36 player slots and 4 single-item upgrade slots, and syncs seven data values from the
 * block entity. Besides the configuration page it has a selector page, and either page hides all
 * slots and blocks item interaction. On the server the SELECT button builds a choice list and
 * sends it in a SieveChoicesPacket. The client-side menu stores that list in receiveChoices, and
 * later choice buttons are pressed as CHOICE plus the index. Output sides, auto-export, direct and
 * compact are toggled through button ids that write data values.
 */
package com.zendetor;

import com.zendetor.grower.TimeCrystalGrowerItems;
import com.zendetor.processing.AltarTransfers;
import com.zendetor.sieve.SieveChoicesPacket;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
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
import net.neoforged.neoforge.network.PacketDistributor;

public final class SieveMenu extends AbstractContainerMenu {

    /**
     * Menu slot ranges: 0–8 input, 9–24 output, 25 tool, 26–52 main inventory, 53–61 hotbar, and
     * 62–65 upgrades (machine indices 26–29).
     */
    public static final int PLAYER_START = 26;
    public static final int HOTBAR_START = 53;
    public static final int UPGRADE_START = 62;
    public static final int DATA_COUNT = 7;
    public static final int MAIN_PAGE = 100;
    public static final int CONFIG_PAGE = 101;
    public static final int SELECT = 102;
    public static final int DIRECT = 103;
    public static final int COMPACT = 104;
    /**
     * A choice button id is CHOICE + index, so id 258 selects choices.get(2).
     */
    public static final int CHOICE = 256;

    private final boolean hammer;
    private final Container machine;
    private final Inventory inventory;
    private final ContainerData data;
    private boolean configurationOpen;
    private boolean selectorOpen;
    /**
     * This flag is set by requestSelector; while it is set, receiveChoices replaces the choice
     * list, and otherwise it only updates the selection of an already open selector.
     */
    private boolean waitingForChoices;
    private List<ItemStack> choices = List.of();
    /**
     * The currently selected choice, used only for highlighting through selected().
     */
    private ItemStack selected = ItemStack.EMPTY;

    public SieveMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, new SimpleContainer(30), false);
    }

    public SieveMenu(int containerId, Inventory inventory, Container machine) {
        this(containerId, inventory, machine, false);
    }

    public static SieveMenu hammerMenu(int containerId, Inventory inventory) {
        return new SieveMenu(containerId, inventory, new SimpleContainer(30), true);
    }

    public SieveMenu(int containerId, Inventory inventory, Container machine, boolean hammer) {
        super((hammer ? ModMenus.AE_HAMMER : ModMenus.AE_SIEVE).get(), containerId);
        this.hammer = hammer;
        this.machine = machine;
        this.inventory = inventory;
        // Unlike the salvaging table, the data count is not checked here, so a settings object
        // must provide at least seven values.
        this.data = machine instanceof SieveBlockEntity sieve
                ? sieve.settings() : new SimpleContainerData(DATA_COUNT);
        checkContainerSize(machine, 30);
        addDataSlots(data);
        for (var i = 0; i < 9; i++) {
            addSlot(new PageSlot(machine, i, 8 + i % 3 * 18, 17 + i / 3 * 18));
        }
        for (var i = 0; i < 16; i++) {
            // Outputs are a grid 4 columns wide starting at (98, 8); for example, i = 6 gives
            // column 2, row 1, at (134, 26).
            addSlot(new PageSlot(machine, 9 + i, 98 + i % 4 * 18, 8 + i / 4 * 18));
        }
        // Machine index 25 is the tool slot, which quickMoveStack fills with items that pass
        // validTool.
        addSlot(new PageSlot(machine, 25, 8, 78));
        for (var i = 0; i < 27; i++) {
            addSlot(new PageSlot(inventory, i + 9, 8 + i % 9 * 18, 100 + i / 9 * 18));
        }
        for (var i = 0; i < 9; i++) {
            addSlot(new PageSlot(inventory, i, 8 + i * 18, 158));
        }
        for (var i = 0; i < 4; i++) {
            addSlot(new PageSlot(machine, 26 + i, 180, 5 + i * 18));
        }
        machine.startOpen(inventory.player);
    }

    private class PageSlot extends Slot {

        PageSlot(Container container, int index, int x, int y) {
            super(container, index, x, y);
        }

        @Override
        public boolean isActive() {
            return !configurationOpen && !selectorOpen;
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            // Machine slots ask SieveBlockEntity.validItem with the container index and the hammer
            // flag, while player slots accept anything whenever the page allows it.
            return isActive()
                    && (container != machine
                    || SieveBlockEntity.validItem(inventory.player.level(), getContainerSlot(), stack, hammer));
        }

        @Override
        public boolean mayPickup(Player player) {
            // Only the page state is checked here, because super.mayPickup is not consulted.
            return isActive();
        }

        @Override
        public int getMaxStackSize() {
            // The tool slot and upgrade slots hold at most one item, and all others hold up to 64.
            return container == machine && getContainerSlot() >= 25 ? 1 : 64;
        }
    }

    public boolean isHammer() {
        return hammer;
    }

    public boolean autoExport() {
        return data.get(0) != 0;
    }

    public boolean isOutputSideEnabled(InfusionOutputSide side) {
        return (data.get(1) & side.mask()) != 0;
    }

    public float progress() {
        // Progress is data 2 divided by data 3, clamped to the range 0–1; for example, 30 of 120
        // gives 0.25, and a zero or negative maximum gives 0.
        return data.get(3) > 0 ? Math.clamp((float) data.get(2) / data.get(3), 0, 1) : 0;
    }

    public boolean compact() {
        // The hammer never reports compact, whatever data index 6 holds.
        return !hammer && data.get(6) != 0;
    }

    public boolean direct() {
        return data.get(4) != 0;
    }

    public boolean passive() {
        return data.get(5) != 0;
    }

    public boolean selectorOpen() {
        return selectorOpen;
    }

    public List<ItemStack> choices() {
        return choices;
    }

    public boolean selected(ItemStack stack) {
        return ItemStack.isSameItemSameComponents(selected, stack);
    }

    public void setConfigurationOpen(boolean open) {
        configurationOpen = open;
    }

    public void requestSelector() {
        waitingForChoices = true;
    }

    public void closeSelector() {
        waitingForChoices = false;
        selectorOpen = false;
        choices = List.of();
    }

    public void receiveChoices(SieveChoicesPacket packet) {
        // A menu backed by a block entity ignores these packets, as does a menu that is neither
        // waiting nor showing the selector. An open selector receiving a packet while not waiting
        // keeps its list and only updates the selection, which matches the empty-list packet the
        // server sends after a pick.
        if (machine instanceof SieveBlockEntity || !waitingForChoices && !selectorOpen) {
            return;
        }

        if (waitingForChoices) {
            choices = List.copyOf(packet.choices());
        }

        waitingForChoices = false;
        selected = packet.selected();
        selectorOpen = true;
    }

    @Override
    public boolean stillValid(Player player) {
        return machine.stillValid(player);
    }

    @Override
    public void broadcastChanges() {
        if (!autoExport()) {
            configurationOpen = false;
        }

        super.broadcastChanges();
    }

    @Override
    public boolean clickMenuButton(Player player, int action) {
        // Buttons work only for a server player who is not spectating, has this menu open, can
        // still use it, and is backed by a real sieve block entity.
        if (!(player instanceof ServerPlayer serverPlayer)
                || player.isSpectator()
                || player.containerMenu != this
                || !stillValid(player)
                || !(machine instanceof SieveBlockEntity sieve)) {
            return false;
        }

        if (action == MAIN_PAGE) {
            // MAIN_PAGE leaves both the selector and the configuration page.
            closeSelector();
            configurationOpen = false;
        } else if (selectorOpen) {
            // While the selector is open, only choice ids count. Ids below CHOICE fail the first
            // test, and indices past the list fail the second.
            var choice = action - CHOICE;
            if (action < CHOICE || choice >= choices.size() || !getCarried().isEmpty()
                    || !sieve.select(choices.get(choice))) {
                return false;
            }
            // After a successful pick, an empty list is sent with the new passive choice so the
            // client updates only its highlight.
            PacketDistributor.sendToPlayer(serverPlayer,
                    new SieveChoicesPacket(containerId, List.of(), sieve.passiveChoice()));
        } else if (action == CONFIG_PAGE) {
            if (!autoExport()) {
                return false;
            }
            configurationOpen = true;
        } else if (configurationOpen) {
            var side = InfusionOutputSide.fromButtonId(action);
            if (side == null || !autoExport()) {
                return false;
            }
            data.set(1, data.get(1) ^ side.mask());
        } else if (action == 0) {
            data.set(0, autoExport() ? 0 : 1);
        } else if (action == DIRECT) {
            data.set(4, direct() ? 0 : 1);
        } else if (action == COMPACT && !hammer) {
            data.set(6, compact() ? 0 : 1);
        } else if (action == SELECT && getCarried().isEmpty()) {
            var available = sieve.availableChoices();
            choices = List.copyOf(available.subList(0, Math.min(available.size(), 4096)));
            selectorOpen = true;
            PacketDistributor.sendToPlayer(serverPlayer,
                    new SieveChoicesPacket(containerId, choices, sieve.passiveChoice()));
        } else {
            return false;
        }

        // Every accepted button falls through to one sync, which also closes the configuration
        // page if auto-export is now off.
        broadcastChanges();
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (configurationOpen || selectorOpen || index < 0 || index >= slots.size()) {
            return ItemStack.EMPTY;
        }

        var slot = getSlot(index);
        if (!slot.hasItem() || !slot.mayPickup(player)) {
            return ItemStack.EMPTY;
        }

        var stack = slot.getItem();
        var copy = stack.copy();
        // Machine and upgrade slots move into the player's inventory with the hotbar listed first.
        // Player items go to the tool slot if they are a valid tool, to the upgrades if they have
        // speed steps, and otherwise into the inputs. If none of those moves succeeds, they move
        // between main inventory and hotbar.
        var moved = index < PLAYER_START || index >= UPGRADE_START
                ? AltarTransfers.move(stack, slots.subList(PLAYER_START, UPGRADE_START).reversed())
                : SieveBlockEntity.validTool(hammer, stack)
                ? AltarTransfers.move(stack, slots.subList(25, 26))
                : TimeCrystalGrowerItems.speedSteps(stack) != 0
                        ? AltarTransfers.move(stack, slots.subList(UPGRADE_START, slots.size()))
                        : AltarTransfers.move(stack, slots.subList(0, 9))
                        || AltarTransfers.move(stack, index < HOTBAR_START
                                ? slots.subList(HOTBAR_START, UPGRADE_START)
                                : slots.subList(PLAYER_START, HOTBAR_START));

        // Success here depends only on the boolean returned by the move call, not on a count
        // comparison.
        if (!moved) {
            return ItemStack.EMPTY;
        }

        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        slot.onTake(player, stack);
        return copy;
    }

    @Override
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        // Slot clicks are ignored while either overlay page hides the slots.
        if (configurationOpen || selectorOpen) {
            return;
        }
        super.clicked(slotId, button, clickType, player);
    }

    @Override
    public boolean canDragTo(Slot slot) {
        return slot.isActive() && super.canDragTo(slot);
    }

    @Override
    public boolean canTakeItemForPickAll(ItemStack carried, Slot slot) {
        return slot.isActive() && super.canTakeItemForPickAll(carried, slot);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        machine.stopOpen(player);
    }
}
