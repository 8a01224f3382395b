/*
 * Serves two views of a mystic projection display, chosen by projectionSlot. The projection-slot
 * view holds 36 material slots and 4 upgrade slots backed by the display's item storage, and it
 * syncs a list of still-missing materials. The controller view syncs parallel, duration, progress
 * and dismantle clicks, and handles the effect, project, place and dismantle buttons. On the
 * server, updateFlags refreshes all synced values before each broadcast, and the client reads them
 * back through the getters. quickMoveStack moves shift-clicked items between the menu's slots and
 * the player's inventory.
 */
package com.zendetor;

import com.zendetor.occultism.PentacleRequirements;
import com.zendetor.structure.StructureUnlocks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class MysticProjectionMenu extends AbstractContainerMenu {

    /**
     * Defaults that the client shows until the first server sync, because the client copy has no
     * display and updateFlags returns early there.
     */
    public static final int BASE_PARALLEL = 1;
    public static final int BASE_TICKS = 160;
    public static final int MATERIAL_SLOTS = 36;
    public static final int UPGRADE_SLOTS = 4;
    /**
     * In projection-slot mode, slots 0–35 hold materials, 36–39 hold upgrades, 40–66 the main
     * inventory and 67–75 the hotbar. The controller view starts at 0 with the 27 main slots, then
     * the 9 hotbar slots.
     */
    public static final int SLOT_COUNT = MATERIAL_SLOTS + UPGRADE_SLOTS;
    public static final int MATERIAL_X = 8;
    public static final int MATERIAL_Y = 9;
    public static final int UPGRADE_X = 180;
    public static final int UPGRADE_Y = 8;
    public static final int RIGHT_PLAYER_Y = 158;
    public static final int RIGHT_HOTBAR_Y = 216;
    public static final int RIGHT_HEIGHT = 236;

    public static final int TOGGLE_EFFECTS = 0;
    /**
     * Ids sent through clickMenuButton; they are acted on only in the controller view.
     */
    public static final int PROJECT = 201;
    public static final int PLACE = 202;
    public static final int DISMANTLE = 203;
    private static final int DISPLAY_LIMIT = MATERIAL_SLOTS;

    private final boolean projectionSlot;
    private final MultiblockDisplayBlockEntity display;
    private final DataSlot flags = DataSlot.standalone();
    private final DataSlot parallel = DataSlot.standalone();
    private final DataSlot duration = DataSlot.standalone();
    private final DataSlot progress = DataSlot.standalone();
    private final DataSlot dismantle = DataSlot.standalone();
    // Each missing entry uses three ints: low and high 16 bits of the item id, then the count.
    private final int[] materials = new int[DISPLAY_LIMIT * 3];

    public MysticProjectionMenu(int id, Inventory player, boolean projectionSlot,
            MultiblockDisplayBlockEntity display) {
        super(projectionSlot ? ModMenus.AE_MYSTIC_PROJECTION_SLOT.get()
                : ModMenus.AE_MYSTIC_PROJECTION_CONTROLLER.get(), id);
        this.projectionSlot = projectionSlot;
        this.display = display;
        // Data slots are indexed by registration order. The client and server must register the
        // same slots in the same order, which holds because the order depends only on
        // projectionSlot.
        addDataSlot(flags);
        parallel.set(BASE_PARALLEL);
        duration.set(BASE_TICKS);
        addDataSlot(parallel);
        addDataSlot(duration);
        addDataSlot(progress);
        addDataSlot(dismantle);
        if (projectionSlot) {
            addDataSlots(new ContainerData() {
                @Override
                public int get(int index) {
                    return materials[index];
                }

                @Override
                public void set(int index, int value) {
                    materials[index] = value;
                }

                @Override
                public int getCount() {
                    return materials.length;
                }
            });
        }
        updateFlags();
        if (projectionSlot) {
            // The client copy uses a blank container of matching size, so slot indices line up
            // with the server's display storage.
            var storage = display == null ? new SimpleContainer(SLOT_COUNT) : display.projectionItems();
            for (int slot = 0; slot < MATERIAL_SLOTS; slot++) {
                // Materials fill four rows of nine, 18 pixels apart; for example, slot 10 sits at
                // x 8 + 1·18 = 26, y 9 + 1·18 = 27.
                addSlot(new Slot(storage, slot, MATERIAL_X + slot % 9 * 18, MATERIAL_Y + slot / 9 * 18) {
                    @Override
                    public boolean mayPlace(ItemStack stack) {
                        return PentacleRequirements.accepts(storage, getContainerSlot(), stack);
                    }

                    @Override
                    public int getMaxStackSize(ItemStack stack) {
                        // An item that counts as the pentacle centre is capped at one per slot.
                        return PentacleRequirements.center(stack) ? 1 : super.getMaxStackSize(stack);
                    }
                });
            }
            for (int slot = 0; slot < UPGRADE_SLOTS; slot++) {
                // Upgrade slots form one column, each taking a single AE speed or overload card.
                addSlot(new Slot(storage, MATERIAL_SLOTS + slot, UPGRADE_X, UPGRADE_Y + slot * 18) {
                    @Override
                    public boolean mayPlace(ItemStack stack) {
                        return isUpgrade(stack);
                    }

                    @Override
                    public int getMaxStackSize() {
                        return 1;
                    }
                });
            }
        }
        // The player inventory moves lower in the projection-slot view to make room for the
        // material grid.
        int playerY = projectionSlot ? RIGHT_PLAYER_Y : 126;
        int hotbarY = projectionSlot ? RIGHT_HOTBAR_Y : 184;
        for (int slot = 0; slot < 27; slot++) {
            addSlot(new Slot(player, slot + 9, 8 + slot % 9 * 18, playerY + slot / 9 * 18));
        }
        for (int slot = 0; slot < 9; slot++) {
            addSlot(new Slot(player, slot, 8 + slot * 18, hotbarY));
        }
    }

    static boolean isUpgrade(ItemStack stack) {
        var kind = FactoryUpgradeCards.type(stack);
        return kind == FactoryUpgradeCards.Kind.AE_SPEED
                || kind == FactoryUpgradeCards.Kind.OVERLOAD;
    }

    public boolean projectionSlot() {
        return projectionSlot;
    }

    public boolean formed() {
        return (flags.get() & 1) != 0;
    }

    public boolean connected() {
        return (flags.get() & 2) != 0;
    }

    public boolean effectsDisabled() {
        return (flags.get() & 4) != 0;
    }

    public int parallel() {
        return parallel.get();
    }

    public int durationTicks() {
        return duration.get();
    }

    public int progress() {
        return progress.get();
    }

    public int dismantleClicks() {
        return dismantle.get();
    }

    public boolean projecting() {
        return (flags.get() & 8) != 0;
    }

    /**
     * Rebuilds item stacks from the synced triples, skipping entries with a zero count, including
     * the ones cleared by updateFlags.
     */
    public List<ItemStack> missing() {
        var result = new ArrayList<ItemStack>();
        for (int index = 0; index < materials.length; index += 3) {
            int count = materials[index + 2] & 0xFFFF;
            if (count == 0) {
                continue;
            }
            // Each half is masked to 16 bits before the halves are joined. For example, id 70000
            // is sent as 4464 and 1, and 4464 | 1 << 16 gives 70000 again.
            Item item = BuiltInRegistries.ITEM.byId((materials[index] & 0xFFFF)
                    | ((materials[index + 1] & 0xFFFF) << 16));
            if (item != null) {
                result.add(new ItemStack(item, count));
            }
        }
        return result;
    }

    private void updateFlags() {
        if (display == null) {
            return;
        }
        // Bit 1 is formed, 2 is an active grid node, 4 is effects disabled and 8 is projection
        // enabled.
        flags.set((display.formed() ? 1 : 0) | (display.getMainNode().isActive() ? 2 : 0)
                | (display.effectsDisabled() ? 4 : 0) | (display.projectionEnabled() ? 8 : 0));
        if (!projectionSlot) {
            var settings = display.projectionMetrics();
            parallel.set(settings.parallel());
            // The duration of the running job is shown while one is active; otherwise the
            // configured duration from the metrics is used.
            duration.set(display.mystic().activeDuration() > 0 ? display.mystic().activeDuration()
                    : settings.durationTicks());
            progress.set(display.mystic().progress());
            dismantle.set(display.dismantleClicks());
            return;
        }
        var controller = display.leftMysticController();
        var missing = controller == null ? List.<ItemStack>of() : controller.mystic().missing();
        // The array is cleared first, so entries from a longer earlier list do not linger. The
        // list is truncated at 36 entries, and counts are capped at 65535.
        Arrays.fill(materials, 0);
        for (int index = 0; index < Math.min(missing.size(), DISPLAY_LIMIT); index++) {
            var stack = missing.get(index);
            int id = BuiltInRegistries.ITEM.getId(stack.getItem());
            materials[index * 3] = id & 0xFFFF;
            // The unsigned shift keeps the high part non-negative.
            materials[index * 3 + 1] = id >>> 16;
            materials[index * 3 + 2] = Math.min(stack.getCount(), 0xFFFF);
        }
    }

    @Override
    public void broadcastChanges() {
        updateFlags();
        super.broadcastChanges();
    }

    @Override
    public boolean stillValid(Player player) {
        // The server copy stays valid only while the player has access and the display still has
        // the role this view was opened for.
        return display == null ? player.level().isClientSide
                : display.canAccess(player) && display.role()
                        == (projectionSlot ? MultiblockDisplayBlockEntity.Role.PROJECTION_SLOT
                                : MultiblockDisplayBlockEntity.Role.CONTROLLER);
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // The projection-slot view accepts no buttons.
        if (display == null || projectionSlot || player.containerMenu != this
                || !stillValid(player)
                || !player.level().mayInteract(player, display.getBlockPos())) {
            return false;
        }
        if (id == TOGGLE_EFFECTS) {
            display.toggleEffects();
        } else if (!getCarried().isEmpty()) {
            return false;
        } else if (id == PROJECT && display.mayUseStructure(player, StructureUnlocks.Structure.MYSTIC)) {
            display.toggleProjection(player.getUUID());
        } else if (id == PLACE && !display.formed()) {
            MysticProjectionOperations.place(display, player);
        } else if (id == DISMANTLE && display.formed() && player.getAbilities().mayBuild) {
            display.recordMysticDismantle(player);
        } else {
            return false;
        }
        broadcastChanges();
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= slots.size()) {
            return ItemStack.EMPTY;
        }
        var slot = getSlot(index);
        if (!slot.hasItem() || !slot.mayPickup(player)) {
            return ItemStack.EMPTY;
        }
        var stack = slot.getItem();
        var original = stack.copy();
        // main is where the player inventory starts in this view, which is 40 in projection-slot
        // mode and 0 otherwise.
        int main = projectionSlot ? SLOT_COUNT : 0;
        int hotbar = main + 27;
        int end = hotbar + 9;
        if (index < main) {
            // Items leaving the menu's own slots go to the player inventory, filling from the end
            // so the hotbar is tried first.
            moveItemStackTo(stack, main, end, true);
        } else {
            if (projectionSlot) {
                if (isUpgrade(stack)) {
                    // Upgrade cards try each upgrade slot in turn until the stack is used up; any
                    // other item goes to the material grid.
                    for (int target = MATERIAL_SLOTS; target < SLOT_COUNT && !stack.isEmpty();
                            target++) {
                        moveItemStackTo(stack, target, target + 1, false);
                    }
                } else {
                    moveItemStackTo(stack, 0, MATERIAL_SLOTS, false);
                }
            }
            // If nothing moved into the menu, the item swaps between the main inventory and the
            // hotbar instead.
            if (stack.getCount() == original.getCount()) {
                if (index < hotbar) {
                    moveItemStackTo(stack, hotbar, end, false);
                } else {
                    moveItemStackTo(stack, main, hotbar, false);
                }
            }
        }
        // An unchanged count means nothing moved, and returning empty ends the caller's
        // shift-click repeat.
        if (stack.getCount() == original.getCount()) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        // Returning the copy taken before the move tells the caller how much the slot held before
        // anything moved.
        slot.onTake(player, stack);
        return original;
    }
}
