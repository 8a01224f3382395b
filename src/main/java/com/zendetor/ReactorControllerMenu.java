/*
 * Runs on both the server and the client and backs the reactor controller screen. It places the
 * controller's upgrade-card slots beside the player inventory and mirrors controller status
 * through a ContainerData whose fixed indices the accessors below read. It also turns three button
 * ids into controller actions on the server. The client copy is built with empty local containers
 * and no controller, so each null check on controller is what separates the two sides.
 */
package com.zendetor;

import appeng.api.stacks.GenericStack;

import com.zendetor.production.MultiplicationMenus;
import com.zendetor.production.MultiplicationSlot;
import com.zendetor.production.MultiplicationUpgrade;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class ReactorControllerMenu extends AbstractContainerMenu {
    public static final int IMAGE_WIDTH = 176, BASE_HEIGHT = 119, IMAGE_HEIGHT = 204;
    public static final int UPGRADE_X = 180, UPGRADE_Y = 8;
    public static final int SLOT_SPACING = 18, UPGRADE_PANEL_WIDTH = 24, UPGRADE_PANEL_HEIGHT = 26;
    public static final int PLAYER_X = 8, PLAYER_Y = 126, HOTBAR_Y = 184;
    /**
     * Slot-index bounds for quick move: player slots take 1 to 36, with the 27 main-inventory
     * slots first and the hotbar from 28. These match the layout when the controller adds a single
     * slot ahead of them.
     */
    public static final int PLAYER_START = 1, PLAYER_END = 37;
    /**
     * Number of synced ints. The accessors below read fixed indices 0 to 23.
     */
    public static final int DATA_COUNT = 24;
    /**
     * Button ids handled by clickMenuButton. Any other id is refused.
     */
    public static final int TOGGLE_PROJECTION = 201;
    public static final int PLACE_STRUCTURE = 202;
    public static final int DISMANTLE_STRUCTURE = 203;

    private final Container controllerInventory;
    private final ContainerData data;
    private final ReactorControllerBlockEntity controller;
    private final Inventory playerInventory;

    public ReactorControllerMenu(int id, Inventory inventory) {
        // Client-side constructor: local containers are sized to pass the checks below and are
        // filled by sync, and controller stays null.
        this(id, inventory, new SimpleContainer(ReactorControllerBlockEntity.UPGRADE_COUNT), new SimpleContainerData(DATA_COUNT), null);
    }

    public ReactorControllerMenu(int id, Inventory inventory, ReactorControllerBlockEntity controller) {
        // Server-side constructor: the block entity is both the slot container and the source of
        // the synced values.
        this(id, inventory, controller, controller.getMenuData(), controller);
    }

    private ReactorControllerMenu(
            int id,
            Inventory inventory,
            Container controllerInventory,
            ContainerData data,
            ReactorControllerBlockEntity controller
    ) {
        super(ModMenus.AE_REACTORS_CONTROLLER.get(), id);
        // Both checks throw if the container or the data is smaller than expected, so the fixed
        // index reads below stay in range.
        checkContainerSize(controllerInventory, ReactorControllerBlockEntity.UPGRADE_COUNT);
        checkContainerDataCount(data, DATA_COUNT);
        this.controllerInventory = controllerInventory;
        this.data = data;
        this.controller = controller;
        this.playerInventory = inventory;
        // Once registered, changed data values are sent to the client and land in its
        // SimpleContainerData.
        addDataSlots(data);
        // Paired with stopOpen in removed.
        controllerInventory.startOpen(inventory.player);

        for (int column = 0; column < ReactorControllerBlockEntity.UPGRADE_COUNT; column++) {
            addSlot(new Slot(controllerInventory, column, UPGRADE_X, UPGRADE_Y + column * SLOT_SPACING) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    ReactorUpgradeCards.Kind kind = ReactorUpgradeCards.type(stack);
                    // On the client controller is null, so any recognized card passes this check
                    // there.
                    return kind != null && (controller == null || controller.canPlaceItem(getContainerSlot(), stack));
                }

                @Override
                public int getMaxStackSize(ItemStack stack) {
                    ReactorUpgradeCards.Kind kind = ReactorUpgradeCards.type(stack);
                    // Caps each upgrade slot at the card kind's own limit. Anything that is not a
                    // card gets zero, so moveItemStackTo puts none of it here.
                    return kind == null ? 0 : kind.limit();
                }
            });
        }

        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Main inventory uses container indices 9 to 35 and the hotbar 0 to 8 is added
                // afterwards, so menu order is main rows first, then hotbar.
                addSlot(new Slot(inventory, column + row * 9 + 9, PLAYER_X + column * SLOT_SPACING,
                        PLAYER_Y + row * SLOT_SPACING));
            }
        }
        for (int column = 0; column < 9; column++) {
            addSlot(new Slot(inventory, column, PLAYER_X + column * SLOT_SPACING, HOTBAR_Y));
        }
        // Added last so the player slot indices stay unchanged. It sits one row below the first
        // upgrade slot.
        if (MultiplicationUpgrade.enabled()) {
            addSlot(new MultiplicationSlot(controllerInventory, UPGRADE_X, UPGRADE_Y + SLOT_SPACING, () -> true));
        }
    }

    public boolean isFormed() { return data.get(0) != 0; }
    public int parallel() { return data.get(1); }
    public int durationTicks() { return data.get(2); }
    public boolean isAeConnected() { return data.get(3) != 0; }
    public boolean projectionEnabled() { return data.get(4) != 0; }
    public int dismantleClicks() { return data.get(5); }
    public int actionStatus() { return data.get(6); }
    public int actionAmount() { return data.get(7); }

    public int combinedCount(ReactorUpgradeCards.Kind kind) {
        return data.get(8 + kind.ordinal());
    }

    public int progress() { return data.get(12); }
    public int processingState() { return data.get(13); }
    public int illegalPatterns() { return data.get(14); }
    /**
     * Data values reach the client as 16-bit values, so task counts are split into a low half at
     * 15 or 16 and a high half at 22 or 23. For 70000 (0x11170), index 15 holds 0x1170 and 22
     * holds 1, and 4464 | 65536 = 70000. The masks undo the sign extension of halves above 0x7fff.
     */
    public int queuedTasks() { return (data.get(15) & 0xffff) | ((data.get(22) & 0xffff) << 16); }
    public int activeTasks() { return (data.get(16) & 0xffff) | ((data.get(23) & 0xffff) << 16); }
    public int chemicalPaused() { return data.get(17); }

    public List<GenericStack> taskDisplay() {
        // The server reads the list directly. The client looks up the block entity at the synced
        // position in its own level and gets an empty list if it is missing or of another type.
        if (controller != null) return controller.taskDisplay();
        BlockEntity blockEntity = playerInventory.player.level().getBlockEntity(controllerPosition());
        return blockEntity instanceof ReactorControllerBlockEntity reactor ? reactor.taskDisplay() : List.of();
    }

    public BlockPos controllerPosition() {
        if (controller != null) return controller.getBlockPos();
        // Rebuilds the packed position from four 16-bit pieces at 18 to 21, lowest first. The
        // 0xffffL mask stops a negative piece from filling the upper bits.
        long encoded = 0L;
        for (int i = 0; i < 4; i++) {
            encoded |= (data.get(18 + i) & 0xffffL) << (i * 16);
        }
        return BlockPos.of(encoded);
    }

    @Override
    public boolean stillValid(Player player) {
        // With no controller, the client copy always reports itself valid.
        return controller == null || controller.stillValid(player);
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Only the server acts, and only for a player who has this menu open, can still use the
        // controller and is not spectating.
        if (player.level().isClientSide || controller == null || player.isSpectator()
                || player.containerMenu != this || !stillValid(player)) {
            return false;
        }
        if (id == TOGGLE_PROJECTION) {
            controller.toggleProjection();
        } else if (id == PLACE_STRUCTURE) {
            ReactorOperations.place(controller, player);
        } else if (id == DISMANTLE_STRUCTURE) {
            controller.recordDismantleClick(player);
        } else {
            return false;
        }
        // Pushes changed slots and data to the client right away.
        broadcastChanges();
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        // A non-null result means the multiplication-slot logic already handled this click.
        ItemStack multiUpgradeMove = MultiplicationMenus.quickMove(this, player, slotIndex);
        if (multiUpgradeMove != null) return multiUpgradeMove;
        if (slotIndex < 0 || slotIndex >= slots.size()) return ItemStack.EMPTY;
        Slot slot = slots.get(slotIndex);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        if (!slot.mayPickup(player)) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        // From the controller slot, the player inventory is filled from its end, so the hotbar
        // comes first.
        if (slotIndex < PLAYER_START) {
            if (!moveItemStackTo(stack, PLAYER_START, PLAYER_END, true)) return ItemStack.EMPTY;
        } else if (ReactorUpgradeCards.type(stack) == null || !moveItemStackTo(stack, 0, 1, false)) {
            if (slotIndex < 28) {
                if (!moveItemStackTo(stack, 28, PLAYER_END, false)) return ItemStack.EMPTY;
            }
            else if (!moveItemStackTo(stack, PLAYER_START, 28, false)) {
                return ItemStack.EMPTY;
            }
        }
        // Returning EMPTY when nothing moved ends the caller's shift-click repeat.
        if (stack.getCount() == original.getCount()) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        slot.onTake(player, stack);
        return original;
    }

    @Override
    protected boolean moveItemStackTo(ItemStack stack, int first, int last, boolean reverse) {
        int original = stack.getCount();
        // Pass 0 only tops up non-empty slots holding the same item and components, and pass 1
        // only fills empty slots, so stacking wins over spreading.
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int offset = 0; offset < last - first && !stack.isEmpty(); offset++) {
                Slot slot = slots.get(reverse ? last - 1 - offset : first + offset);
                if (!slot.mayPlace(stack)) continue;
                ItemStack existing = slot.getItem();
                if ((pass != 0 || !existing.isEmpty() && ItemStack.isSameItemSameComponents(existing, stack))
                        && (pass != 1 || existing.isEmpty())) {
                    // Each slot's own limit applies. With a card limit of 4, 3 already in the slot
                    // and 5 offered, moved = min(5, 4 - 3) = 1. The max with 0 covers a slot
                    // already above its limit.
                    int moved = Math.max(0, Math.min(stack.getCount(), slot.getMaxStackSize(stack) - existing.getCount()));
                    if (moved > 0) {
                        slot.setByPlayer(stack.copyWithCount(existing.getCount() + moved));
                        stack.shrink(moved);
                    }
                }
            }
        }
        // True if any items moved, which quickMoveStack tests.
        return original != stack.getCount();
    }
    @Override
    public void removed(Player player) {
        super.removed(player);
        controllerInventory.stopOpen(player);
    }
}
