/*
 * Menu for the immersive tower controller, with four single-item card slots for speed or overload
 * cards, then the player's main inventory and hotbar. On the server, each broadcastChanges copies
 * the tower's formed, projection and grid flags, plus parallel, durations, progress and dismantle
 * clicks, into six synced data slots. It also sends the active recipe as a TowerTaskDisplay
 * packet, but only when that recipe changes. The client stores the packet through receiveTask and
 * reads everything else through the getters, and buttons toggle projection, place the structure or
 * record a dismantle click.
 */
package com.zendetor;

import appeng.core.definitions.AEItems;

import com.zendetor.structure.StructureUnlocks;
import com.zendetor.tower.TowerProcessor;
import com.zendetor.tower.TowerTaskDisplay;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ImmersiveTowerMenu extends AbstractContainerMenu {
    /**
     * Button ids handled by clickMenuButton.
     */
    public static final int PROJECT = 0;
    public static final int PLACE = 1;
    public static final int DISMANTLE = 2;
    public static final int UPGRADES = 4;
    private static final ResourceLocation OVERLOAD =
            ResourceLocation.parse("ae2cs:overload_card");

    private final Player viewer;
    private TowerTaskDisplay task;
    /**
     * Last task sent to this player; starting at EMPTY means no packet goes out until a real task
     * appears.
     */
    private TowerProcessor.TaskView sentTask = TowerProcessor.TaskView.EMPTY;

    /**
     * Null on the client, where data comes only from sync and refresh does nothing.
     */
    private final MultiblockDisplayBlockEntity tower;
    private final ContainerData data = new SimpleContainerData(6);

    public ImmersiveTowerMenu(int id, Inventory inventory) {
        this(id, inventory, null);
    }

    public ImmersiveTowerMenu(
            int id,
            Inventory inventory,
            MultiblockDisplayBlockEntity tower) {
        super(ModMenus.AE_IMMERSIVE_TOWER.get(), id);
        this.tower = tower;
        viewer = inventory.player;
        // The client uses a throwaway four-slot container, while the server edits the tower's own
        // card container.
        SimpleContainer container = tower == null ? new SimpleContainer(4) : tower.towerCards();
        for (int slot = 0; slot < 4; slot++) {
            addSlot(new Slot(container, slot, 180, 8 + 18 * slot) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    // Only speed or overload cards are accepted, one per slot.
                    return speedType(stack) > 0;
                }

                @Override
                public int getMaxStackSize() {
                    return 1;
                }
            });
        }
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Main inventory lands at menu slots 4-30 and the hotbar at 31-39, the split that
                // quickMoveStack uses.
                addSlot(new Slot(inventory, 9 + row * 9 + column, 8 + 18 * column, 126 + 18 * row));
            }
        }
        for (int column = 0; column < 9; column++) addSlot(new Slot(inventory, column, 8 + 18 * column, 184));
        addDataSlots(data);
        refresh();
    }

    static int speedType(ItemStack stack) {
        if (stack.isEmpty()) return 0;
        var id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // Returns 1 for AE2's speed card, 2 for the OVERLOAD item id, and 0 for anything else or
        // an empty stack.
        return id.equals(AEItems.SPEED_CARD.id()) ? 1 : OVERLOAD.equals(id) ? 2 : 0;
    }

    private void refresh() {
        if (tower == null) return;
        // Bit 1 means formed, 2 projecting and 4 connected to a grid; formed(), projecting() and
        // connected() test the same bits.
        data.set(0, (tower.formed() ? 1 : 0)
                | (tower.projectionEnabled() ? 2 : 0)
                | (tower.immersiveTowerGrid() != null ? 4 : 0));
        data.set(1, tower.towerParallel());
        data.set(2, tower.towerDuration());
        TowerProcessor processor = tower.towerProcessor();
        data.set(3, processor == null ? 0 : processor.progress());
        data.set(4, tower.dismantleClicks());
        data.set(5, processor == null ? 0 : processor.duration());
    }

    @Override
    public void broadcastChanges() {
        refresh();
        super.broadcastChanges();
        // The task packet goes only to a server player who still has this menu open.
        if (tower == null || !(viewer instanceof ServerPlayer player)
                || player.containerMenu != this) return;
        TowerProcessor processor = tower.towerProcessor();
        TowerProcessor.TaskView current = tower.formed() && processor != null
                ? processor.activeRecipe(player.registryAccess()) : TowerProcessor.TaskView.EMPTY;
        // Tasks are compared by equality, so an unchanged task costs no packet on each pass.
        if (!sentTask.equals(current)) {
            sentTask = current;
            PacketDistributor.sendToPlayer(player, new TowerTaskDisplay(
                    containerId, current.recipe(), current.copies(), current.outputs()));
        }
    }

    public TowerTaskDisplay task() {
        return task;
    }

    public void receiveTask(TowerTaskDisplay packet) {
        // Packets carrying any other container id are ignored.
        if (packet.containerId() == containerId) task = packet;
    }

    public boolean formed() {
        return (data.get(0) & 1) != 0;
    }

    public boolean projecting() {
        return (data.get(0) & 2) != 0;
    }

    public boolean connected() {
        return (data.get(0) & 4) != 0;
    }

    public int parallel() {
        return data.get(1);
    }

    public int duration() {
        return data.get(2);
    }

    public int progress() {
        return data.get(3);
    }

    public int confirmations() {
        return data.get(4);
    }

    public int activeDuration() {
        return data.get(5);
    }

    @Override
    public boolean stillValid(Player player) {
        // With no tower, the menu is a client copy and stays valid only there. On the server, the
        // block must still be the tower controller and the player must be allowed to access it.
        return tower == null ? player.level().isClientSide
                : tower.role() == MultiblockDisplayBlockEntity.Role.IMMERSIVE_TOWER_CONTROLLER
                && tower.canAccess(player);
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Buttons require an empty cursor, build rights, interaction rights at the tower's
        // position and the tower structure unlocked for this player.
        if (tower == null || player.containerMenu != this || !stillValid(player)
                || !getCarried().isEmpty() || !player.getAbilities().mayBuild
                || !player.level().mayInteract(player, tower.getBlockPos())) return false;
        if (!tower.mayUseStructure(player, StructureUnlocks.Structure.TOWER)) return false;
        switch (id) {
            // Projection is toggled with the player's UUID.
            case PROJECT -> tower.toggleProjection(player.getUUID());
            case PLACE -> {
                // Place works only on an unformed tower and dismantle only on a formed one, and
                // any other id is rejected.
                if (tower.formed()) return false;
                ImmersiveTowerOperations.place(tower, player);
            }
            case DISMANTLE -> {
                if (!tower.formed()) return false;
                tower.recordTowerDismantle(player);
            }
            default -> { return false; }
        }
        broadcastChanges();
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        Slot source = getSlot(index);
        if (!source.hasItem() || !source.mayPickup(player)) return ItemStack.EMPTY;
        ItemStack stack = source.getItem();
        ItemStack before = stack.copy();
        if (index < 4) {
            // Cards go back to the player, with the hotbar end filled first.
            if (!moveItemStackTo(stack, 4, slots.size(), true)) return ItemStack.EMPTY;
        } else if (speedType(stack) == 0 || !moveItemStackTo(stack, 0, 4, false)) {
            // Example: index 10 is in the main grid, so it goes to 31-39; index 35 is a hotbar
            // slot, so it goes to 4-30.
            if (!moveItemStackTo(stack, index < 31 ? 31 : 4, index < 31 ? slots.size() : 31, false)) {
                return ItemStack.EMPTY;
            }
        }
        if (stack.isEmpty()) source.setByPlayer(ItemStack.EMPTY);
        else source.setChanged();
        source.onTake(player, stack);
        return before;
    }
}
