/*
 * Serves as the container menu for a fishing machine. It adds 27 output slots, one rod slot, the
 * player's main inventory and hotbar, four upgrade card slots and, when the multiplication upgrade
 * is enabled, one multiplication slot, in that order so the index constants below match. Settings
 * come from the block entity as synced data slots, or from a fresh SimpleContainerData when the
 * container is not that entity. A configurationOpen flag hides every page slot and swallows
 * clicks, and server-side button presses toggle settings or switch pages.
 */
package com.zendetor;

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

public final class AEFishMenu extends AbstractContainerMenu {
	public static final int UPGRADE_X = 180;
	public static final int UPGRADE_Y = 5;
	public static final int SLOT_SPACING = 18;
	public static final int UPGRADE_PANEL_WIDTH = 24;
	public static final int UPGRADE_PANEL_HEIGHT = 80;
	public static final int IMAGE_WIDTH = 176;
	public static final int IMAGE_HEIGHT = 224;
	public static final int SETTINGS_COUNT = 6;
	/**
	 * Menu index layout: 0-26 outputs, 27 rod, 28-54 main inventory, 55-63 hotbar, 64 onward
	 * upgrades; PLAYER_END is exclusive.
	 */
	public static final int ROD_MENU_SLOT = 27;
	public static final int PLAYER_START = 28;
	public static final int HOTBAR_START = 55;
	public static final int PLAYER_END = 64;
	public static final int UPGRADE_MENU_START = 64;

	/**
	 * Button ids; 201 to 203 pick modes, and ids matching none of these are tried as output sides.
	 */
	public static final int TOGGLE_AUTO_EXPORT = 0;
	public static final int MAIN_PAGE = 100;
	public static final int CONFIGURATION_PAGE = 102;
	public static final int MODE_START = 200;
	public static final int TOGGLE_BLOCK_UNSTACKABLE = 204;

	private final Container machine;
	private final ContainerData settings;
	/**
	 * Not part of the synced data; the client sets it through setConfigurationOpen and the server
	 * through page buttons.
	 */
	private boolean configurationOpen;

	public AEFishMenu(final int id, final Inventory inventory) {
		// Builds the menu against an empty 32-slot container when no block entity is at hand.
		this(id, inventory, new SimpleContainer(32)); }

	public AEFishMenu(final int id, final Inventory inventory, final Container machine) {
		super(ModMenus.AE_FISH.get(), id);
		// 32 covers the 27 outputs, the rod and the four card slots.
		checkContainerSize(machine, 32);
		this.machine = machine;
		// Settings indices: 0 auto export, 1 output side bitmask, 2 progress, 3 progress total, 4
		// mode, 5 block unstackable.
		settings = machine instanceof AEFishBlockEntity fish ? fish.getSettings() : new SimpleContainerData(SETTINGS_COUNT);
		addDataSlots(settings);
		machine.startOpen(inventory.player);

		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 9; col++) {
				// Output slots refuse placement, so players can only take from them.
				addSlot(new PageSlot(machine, row * 9 + col, 8 + 18 * col, 18 + 18 * row) {
					@Override
					public boolean mayPlace(final ItemStack stack) { return false; }
				});
			}
		}

		addSlot(new PageSlot(machine, AEFishBlockEntity.ROD_SLOT, 8, 113) {
			@Override
			public boolean mayPlace(final ItemStack stack) { return AEFishBlockEntity.acceptsRod(stack); }

			@Override
			public int getMaxStackSize() { return 1; }
		});
		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 9; col++) {
				// Adding 9 skips inventory slots 0-8, which are the hotbar added below.
				addSlot(new PageSlot(inventory, col + row * 9 + 9, 8 + 18 * col, 140 + 18 * row));
			}
		}
		for (int col = 0; col < 9; col++) {
			addSlot(new PageSlot(inventory, col, 8 + 18 * col, 198));
		}
		for (int card = 0; card < 4; card++) {
			// Machine slots 28-31 hold single upgrade cards.
			addSlot(new PageSlot(machine, 28 + card, UPGRADE_X, UPGRADE_Y + SLOT_SPACING * card) {
				@Override
				public boolean mayPlace(final ItemStack stack) { return InfusionUpgradeCards.accepts(stack); }

				@Override
				public int getMaxStackSize() { return 1; }
			});
		}
		if (MultiplicationUpgrade.enabled()) {
			addSlot(new MultiplicationSlot(machine, UPGRADE_X, UPGRADE_Y + SLOT_SPACING * 4, () -> !configurationOpen));
		}
	}

	@Override
	public boolean stillValid(final Player player) { return machine.stillValid(player); }

	public boolean isAutoExportEnabled() { return settings.get(TOGGLE_AUTO_EXPORT) != 0; }
	public boolean isOutputSideEnabled(final InfusionOutputSide side) { return (settings.get(1) & side.mask()) != 0; }
	public int mode() { return settings.get(4); }
	public boolean isBlockingUnstackable() { return settings.get(5) != 0; }

	public double getProcessingProgress() {
		// Progress 30 of total 120 gives 0.25; a zero total yields 0 instead of dividing by zero.
		return settings.get(3) > 0 ? Math.clamp((double) settings.get(2) / settings.get(3), 0.0, 1.0) : 0.0;
	}

	public void setConfigurationOpen(final boolean open) { configurationOpen = open; }

	@Override
	public boolean clickMenuButton(final Player player, final int button) {
		// Only the server acts, and only for a non-spectator whose open menu is this one.
		if (player.level().isClientSide || player.isSpectator() || player.containerMenu != this || !stillValid(player)) { return false; }

		if (button == MAIN_PAGE || button == CONFIGURATION_PAGE) {
			// The configuration page is reachable only while auto export is on.
			if (button == CONFIGURATION_PAGE && !isAutoExportEnabled()) { return false; }
			configurationOpen = button == CONFIGURATION_PAGE;
		} else if (button == TOGGLE_AUTO_EXPORT) {
			settings.set(TOGGLE_AUTO_EXPORT, isAutoExportEnabled() ? 0 : 1);
			// Switching auto export off also leaves the configuration page.
			if (!isAutoExportEnabled()) { configurationOpen = false; }
		} else if (button == TOGGLE_BLOCK_UNSTACKABLE && !configurationOpen) {
			settings.set(5, isBlockingUnstackable() ? 0 : 1);
		} else if (button >= MODE_START + 1 && button <= MODE_START + 3 && !configurationOpen) {
			final var selected = button - MODE_START;
			// Pressing 202 selects mode 2; pressing it again while mode 2 is active resets the
			// mode to 0.
			settings.set(4, mode() == selected ? 0 : selected);
		} else {
			final var side = InfusionOutputSide.fromButtonId(button);
			if (side == null || !isAutoExportEnabled()) { return false; }
			// XOR flips just this side's bit in the mask.
			settings.set(1, settings.get(1) ^ side.mask());
		}
		// Pushes the changed data slots to the client.
		broadcastChanges();
		return true;
	}

	/**
	 * Any slot of this type disappears while the configuration page is open.
	 */
	private class PageSlot extends Slot {
		PageSlot(final Container inventory, final int slot, final int x, final int y) { super(inventory, slot, x, y); }
		@Override public boolean isActive() { return !configurationOpen; }
	}

	@Override
	public ItemStack quickMoveStack(final Player player, final int index) {
		// Multiplication slot moves are tried first; a non-null result ends the move.
		final var multiplicationMove = MultiplicationMenus.quickMove(this, player, index);
		if (multiplicationMove != null) { return multiplicationMove; }
		if (index < 0 || index >= slots.size()) { return ItemStack.EMPTY; }

		final var slot = slots.get(index);
		if (!slot.isActive() || !slot.hasItem() || !slot.mayPickup(player)) { return ItemStack.EMPTY; }

		final var stack = slot.getItem();
		final var before = stack.copy();
		boolean moved;

		// From the player side, cards go to upgrade slots, then rods to the rod slot, otherwise
		// stacks swap between main inventory and hotbar.
		if (index >= PLAYER_START && index < UPGRADE_MENU_START) {
			moved = InfusionUpgradeCards.accepts(stack) && moveItemStackTo(stack, UPGRADE_MENU_START, slots.size(), false);
			if (!moved && AEFishBlockEntity.acceptsRod(stack)) { moved = moveItemStackTo(stack, ROD_MENU_SLOT, ROD_MENU_SLOT + 1, false); }
			if (!moved) {
				moved = index < HOTBAR_START ? moveItemStackTo(stack, HOTBAR_START, PLAYER_END, false)
						: moveItemStackTo(stack, PLAYER_START, HOTBAR_START, false);
			}
		} else {
			// Machine stacks go to the player inventory, filled from the end so the hotbar comes
			// first.
			moved = moveItemStackTo(stack, PLAYER_START, PLAYER_END, true);
		}

		// Returning EMPTY when nothing moved stops the repeated shift-click loop.
		if (!moved || stack.getCount() == before.getCount()) { return ItemStack.EMPTY; }
		if (stack.isEmpty()) { slot.setByPlayer(ItemStack.EMPTY); } else { slot.setChanged(); }
		slot.onTake(player, stack);
		return before;
	}

	@Override
	public void clicked(final int index, final int button, final ClickType type, final Player player) {
		// All clicks are ignored while the configuration page is shown.
		if (configurationOpen) { return; }
		super.clicked(index, button, type, player);
	}

	/**
	 * Dragging and pick-all skip hidden slots.
	 */
	@Override public boolean canDragTo(final Slot slot) { return slot.isActive() && super.canDragTo(slot); }
	@Override public boolean canTakeItemForPickAll(final ItemStack stack, final Slot slot) { return slot.isActive() && super.canTakeItemForPickAll(stack, slot); }

	@Override
	public void removed(final Player player) {
		super.removed(player);
		// Closes what startOpen opened in the constructor.
		machine.stopOpen(player);
	}
}
