/*
 * Runs the server-side logic and client sync for a setup menu that picks one of three structures
 * for a multiblock display, toggles its projection, places it, or buys a structure unlock. On the
 * server, updateFlags packs the display's state and the viewer's unlock status into one synced
 * DataSlot, and the boolean getters decode that value on either side. clickMenuButton checks that
 * the button is allowed, then calls into the display block entity or the operations helpers. Every
 * path that changes state re-broadcasts the flags, except placement, which closes the menu
 * instead.
 */
package com.zendetor;

import appeng.api.networking.security.IActionSource;

import com.zendetor.factory.FactoryUpgrades;
import com.zendetor.occultism.OccultismRecipes;
import com.zendetor.structure.StructureUnlocks;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.item.ItemStack;

public final class MultiblockDisplayMenu extends AbstractContainerMenu {

    /**
     * Buttons come in groups of three per structure (select, toggle projection, place). 0–2 belong
     * to the mystic platform, 3–5 to the energy hub and 6–8 to the tower, while 9–11 buy the
     * matching structure unlock.
     */
    public static final int SELECT_PLATFORM = 0;
    public static final int TOGGLE_PROJECTION = 1;
    public static final int PLACE_PLATFORM = 2;
    public static final int SELECT_ENERGY_HUB = 3;
    public static final int TOGGLE_ENERGY_PROJECTION = 4;
    public static final int PLACE_ENERGY_HUB = 5;
    public static final int SELECT_IMMERSIVE_TOWER = 6;
    public static final int TOGGLE_IMMERSIVE_TOWER_PROJECTION = 7;
    public static final int PLACE_IMMERSIVE_TOWER = 8;
    public static final int UNLOCK_PLATFORM = 9;
    public static final int UNLOCK_ENERGY_HUB = 10;
    public static final int UNLOCK_IMMERSIVE_TOWER = 11;

    private final MultiblockDisplayBlockEntity display;
    private final Player viewer;
    /**
     * Bit field synced to the client. Bit 1 is ready, 2 is projection on, 4 is energy hub ready, 8
     * is hub locked, 16 is platform available, 32 is always set, and 64 is tower ready.
     * Per-structure unlock bits start at 128 and 1024.
     */
    private final DataSlot flags = DataSlot.standalone();

    /**
     * The client-side constructor has no block entity, so updateFlags does nothing here and the
     * getters read only what the server sends.
     */
    public MultiblockDisplayMenu(int id, Inventory inventory) {
        this(id, inventory, null);
    }

    public MultiblockDisplayMenu(int id, Inventory inventory, MultiblockDisplayBlockEntity display) {
        super(ModMenus.AE_MULTIBLOCK_DISPLAY.get(), id);
        this.display = display;
        this.viewer = inventory.player;
        this.addDataSlot(flags);
        this.updateFlags();
    }

    @Override
    public boolean stillValid(Player player) {
        // With no display, only the client copy stays valid. The server copy needs setup to be
        // open and the player to have access.
        return display == null ? player.level().isClientSide
                : display.canOpenSetup() && display.canAccess(player);
    }

    public boolean selected() {
        return (flags.get() & 1) != 0;
    }

    public boolean projectionEnabled() {
        return (flags.get() & 2) != 0;
    }

    public boolean energyHubSelected() {
        return (flags.get() & 4) != 0;
    }

    public boolean immersiveTowerSelected() {
        return (flags.get() & 64) != 0;
    }

    public boolean platformAvailable() {
        return (flags.get() & 16) != 0;
    }

    public boolean setupReady() {
        return (flags.get() & 32) != 0;
    }

    public boolean energyHubLocked() {
        return (flags.get() & 8) != 0;
    }

    public boolean requiresUnlock(StructureUnlocks.Structure structure) {
        // The bit is shifted by the structure's ordinal; for example, ordinal 2 tests 128 << 2 =
        // 512.
        return (flags.get() & 128 << structure.ordinal()) != 0;
    }

    public boolean ownerLocked(StructureUnlocks.Structure structure) {
        return (flags.get() & 1024 << structure.ordinal()) != 0;
    }

    /**
     * Returns false without spending anything unless this is the server, the player may build and
     * does not already hold the unlock. The price comes from the tower grid's storage when a grid
     * exists, otherwise from the player's inventory, never from both.
     */
    private boolean unlock(Player player, StructureUnlocks.Structure structure) {
        if (!(player.level() instanceof ServerLevel level)
                || !player.getAbilities().mayBuild
                || StructureUnlocks.allowed(level, player.getUUID(), structure)) {
            return false;
        }
        var grid = display.immersiveTowerGrid();
        var network = grid == null ? null : grid.getStorageService().getInventory();
        var source = IActionSource.ofPlayer(player);
        var price = StructureUnlocks.price(level, structure);
        if (price.isEmpty()) {
            return false;
        }
        // fund reports what it could not cover. Any shortfall is shown to the player and aborts
        // the purchase before anything is taken.
        var funding = new FactoryUpgrades.MaterialSources(network,
                network == null ? player.getInventory() : null, source).fund(price);
        if (!funding.missing().isEmpty()) {
            player.displayClientMessage(StructureUnlocks.missing(funding.missing()), false);
            return false;
        }
        // The grant runs as the callback of placeFunded, so the unlock is recorded only through
        // that funded placement step.
        var unlocked = FactoryOperations.placeFunded(player, network, source, funding,
                () -> StructureUnlocks.grant(level, player.getUUID(), structure));
        if (unlocked) {
            player.displayClientMessage(Component.translatable("gui.ae2mm.structure_unlock.success")
                    .withStyle(ChatFormatting.GREEN), false);
            return true;
        }
        player.displayClientMessage(Component.translatable("gui.ae2mm.structure_unlock.failed")
                .withStyle(ChatFormatting.RED), false);
        return false;
    }

    private void updateFlags() {
        // This is skipped on the client and in the client-side constructor call, where display is
        // null.
        if (display == null || !(viewer.level() instanceof ServerLevel level)) {
            return;
        }
        var locked = !EnergyHubOperations.maySelect(display, viewer.getUUID());
        var platform = OccultismRecipes.loaded();
        // A selection is ready only if its prerequisites hold. The energy hub needs an unlocked
        // hub and the viewer's energy selection; otherwise the tower always qualifies and the
        // platform needs the Occultism integration loaded.
        var ready = display.selected() && (display.energyHubSelected()
                ? !locked && display.hasEnergySelection(viewer)
                : display.immersiveTowerSelected() || platform);
        var value = (ready ? 1 : 0) | (display.projectionEnabled() ? 2 : 0)
                | (ready && display.energyHubSelected() ? 4 : 0) | (locked ? 8 : 0)
                | (platform ? 16 : 0) | 32 | (ready && display.immersiveTowerSelected() ? 64 : 0);
        // Bits from 128 mark structures the viewer must unlock, bits from 1024 ones the formation owner lacks.
        int unlockMask = 0;
        // For each structure, the viewer's own missing unlock takes precedence. The owner bit is
        // set only when the viewer has the unlock but a known formation owner does not.
        for (var structure : StructureUnlocks.Structure.values()) {
            if (!StructureUnlocks.allowed(level, viewer.getUUID(), structure)) {
                unlockMask |= 128 << structure.ordinal();
            } else if (display.formationOwner() != null
                    && !StructureUnlocks.allowed(level, display.formationOwner(), structure)) {
                unlockMask |= 1024 << structure.ordinal();
            }
        }
        flags.set(value | unlockMask);
    }

    @Override
    public void broadcastChanges() {
        // Recomputing before the superclass broadcast means each sync carries current state.
        updateFlags();
        super.broadcastChanges();
    }

    @Override
    public boolean clickMenuButton(Player player, int button) {
        // Buttons act only on the server, while this exact menu is open and valid, and the player
        // may interact at the display's position.
        if (display == null || player.level().isClientSide
                || !(player.containerMenu == this && stillValid(player))
                || !player.level().mayInteract(player, display.getBlockPos())) {
            return false;
        }
        if (button >= UNLOCK_PLATFORM && button <= UNLOCK_IMMERSIVE_TOWER) {
            // The platform unlock cannot be bought while the platform is unavailable; this reads
            // the flags computed on the server.
            if (button == UNLOCK_PLATFORM && !platformAvailable()) {
                return false;
            }
            var structure = switch (button) {
                case UNLOCK_PLATFORM -> StructureUnlocks.Structure.MYSTIC;
                case UNLOCK_ENERGY_HUB -> StructureUnlocks.Structure.ENERGY;
                default -> StructureUnlocks.Structure.TOWER;
            };
            var unlocked = unlock(player, structure);
            broadcastChanges();
            return unlocked;
        }
        // The structure is chosen by button range. Buttons 6 and up map to the tower, 3–5 to the
        // energy hub, and 0–2 to the mystic platform.
        var structure = button >= SELECT_IMMERSIVE_TOWER ? StructureUnlocks.Structure.TOWER
                : button >= SELECT_ENERGY_HUB ? StructureUnlocks.Structure.ENERGY
                : StructureUnlocks.Structure.MYSTIC;
        if (!display.mayUseStructure(player, structure)) {
            return false;
        }
        if (button >= SELECT_PLATFORM && button <= PLACE_PLATFORM && !platformAvailable()) {
            return false;
        }
        if (button >= SELECT_ENERGY_HUB && button <= PLACE_ENERGY_HUB
                && !EnergyHubOperations.maySelect(display, player.getUUID())) {
            return false;
        }
        if (button == SELECT_IMMERSIVE_TOWER) {
            display.toggleImmersiveTowerSelected();
        } else if (button == SELECT_PLATFORM || button == SELECT_ENERGY_HUB) {
            if (!display.toggleSelected(button == SELECT_ENERGY_HUB, player.getUUID())) {
                return false;
            }
        } else {
            // Toggling and placing both require an active selection, and an energy hub selection
            // also needs the player's energy selection.
            if (!display.selected()
                    || display.energyHubSelected() && !display.hasEnergySelection(player)) {
                return false;
            }
            // Toggle and place are relative to the current selection. With the hub selected (3),
            // button 4 toggles and 5 places, while a button from another group, such as 1, matches
            // neither and is rejected.
            var selected = display.immersiveTowerSelected() ? SELECT_IMMERSIVE_TOWER
                    : display.energyHubSelected() ? SELECT_ENERGY_HUB : SELECT_PLATFORM;
            if (button == selected + 1) {
                display.toggleProjection(player.getUUID());
            } else if (button == selected + 2) {
                // The menu closes even if placement throws, so it never stays open over a changed
                // display.
                try {
                    if (selected == SELECT_ENERGY_HUB) {
                        EnergyHubOperations.place(display, player);
                    } else if (selected == SELECT_IMMERSIVE_TOWER) {
                        ImmersiveTowerOperations.place(display, player);
                    } else {
                        MysticProjectionOperations.place(display, player);
                    }
                } finally {
                    player.closeContainer();
                }
                // Returns here without broadcasting, since the menu has just been closed.
                return true;
            } else {
                return false;
            }
        }
        broadcastChanges();
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slot) {
        // The menu has no item slots, so shift-clicking never moves anything.
        return ItemStack.EMPTY;
    }
}
