/*
 * Builds the menu for an energizing machine: sixteen one-item rod slots on the outer ring of a 5×5
 * grid, nine material slots in its 3×3 centre, a take-only output slot, the player inventory,
 * upgrade slots and, when enabled, a multiplication slot. Five synced data values carry auto
 * export, output-side bits, elapsed work, total work and energy percent. A configuration page
 * hides and locks every PageSlot. Menu buttons open that page only while auto export is on, and
 * broadcastChanges closes it whenever auto export goes off. Shift-clicks route items between
 * machine and player slots by kind.
 */
package com.zendetor;

import com.zendetor.energizing.EnergizingRecipes;
import com.zendetor.energizing.EnergizingUpgrades;
import com.zendetor.processing.AltarTransfers;
import com.zendetor.production.MultiplicationMenus;
import com.zendetor.production.MultiplicationSlot;
import com.zendetor.production.MultiplicationUpgrade;

import java.util.ArrayList;
import java.util.List;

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

/** Energizing menu with rods around the edge and materials in the centre. */
public final class AEEnergizingMenu extends AbstractContainerMenu {
	/**
	 * Data indices are 0 auto export, 1 output-side bit mask, 2 elapsed work, 3 total work and 4
	 * energy percent, as read by the accessors below.
	 */
	public static final int DATA_COUNT = 5;
	/**
	 * Menu indices follow the add order: machine slots 0–25, player main inventory 26–52, hotbar
	 * 53–61, then upgrade slots from 62.
	 */
	public static final int PLAYER_START = 26;
	public static final int HOTBAR_START = 53;
	public static final int PLAYER_END = 62;
	public static final int UPGRADE_START = 62;
	public static final int MAIN_PAGE = 100;
	public static final int CONFIG_PAGE = 102;
	/**
	 * Walks the 5×5 grid row by row and keeps the 16 border cells when outer is true or the 9
	 * inner cells when false; cells are 18 px apart from an 8,6 origin, so x=1,y=0 gives {26, 6}.
	 */
	public static int[][] positions(boolean outer) {
		List<int[]> result = new ArrayList<>();
		for (int y = 0; y < 5; y++) for (int x = 0; x < 5; x++)
			if (((x == 0 || x == 4 || y == 0 || y == 4) == outer)) result.add(new int[]{8 + 18 * x, 6 + 18 * y});
		return result.toArray(int[][]::new);
	}

	private final Container machine;
	private final ContainerData data;
	private boolean configurationOpen;

	public AEEnergizingMenu(int id, Inventory inventory) {this(id, inventory, new SimpleContainer(27));}

	public AEEnergizingMenu(int id, Inventory inventory, Container machine) {
		super(ModMenus.AE_ENERGIZING_ORB.get(), id);
		this.machine = machine;
		// A real block entity shares its live settings, while the client constructor gets a local
		// store filled by data-slot sync.
		this.data = machine instanceof AEEnergizingBlockEntity be ? be.getSettings() : new SimpleContainerData(DATA_COUNT);
		checkContainerSize(machine, 27);
		checkContainerDataCount(data, DATA_COUNT);
		addDataSlots(data);
		var rods = positions(true);
		var inputs = positions(false);
		for (int i = 0; i < 25; i++) {
			int index = i;
			// Menu slots 0–15 take the outer-ring positions and 16–24 the inner ones, each backed
			// by the machine slot of the same index.
			int[] pos = i < 16 ? rods[i] : inputs[i - 16];
			addSlot(new PageSlot(machine, i, pos[0], pos[1]) {
				@Override
				public boolean mayPlace(ItemStack stack) {
					return !configurationOpen && (index < 16 ? EnergizingRecipes.rod(stack)
						: EnergizingRecipes.material(inventory.player.level(), stack));
				}

				@Override
				public int getMaxStackSize() {return index < 16 ? 1 : 64;}

				@Override
				public int getMaxStackSize(ItemStack stack) {return Math.min(getMaxStackSize(), stack.getMaxStackSize());}
			});
		}
		addSlot(new PageSlot(machine, 25, 148, 42) {
			@Override
			public boolean mayPlace(ItemStack stack) {return false;}
		});
		for (int row = 0; row < 3; row++) for (int col = 0; col < 9; col++)
			addSlot(new PageSlot(inventory, col + row * 9 + 9, 8 + col * 18, 100 + row * 18));
		for (int col = 0; col < 9; col++) addSlot(new PageSlot(inventory, col, 8 + col * 18, 158));
		for (int i = AEEnergizingBlockEntity.UPGRADE_START; i < AEEnergizingBlockEntity.SIZE; i++) {
			int slot = i;
			addSlot(new PageSlot(machine, slot, 180, 5 + (slot - AEEnergizingBlockEntity.UPGRADE_START) * 18) {
				@Override
				public boolean mayPlace(ItemStack stack) {return !configurationOpen && EnergizingUpgrades.accepts(machine, slot, stack);}

				@Override
				public int getMaxStackSize() {return 4;}

				@Override
				public int getMaxStackSize(ItemStack stack) {return Math.min(stack.getMaxStackSize(), 4);}
			});
		}
		machine.startOpen(inventory.player);
		if (MultiplicationUpgrade.enabled())
			addSlot(new MultiplicationSlot(machine, 180, 23, () -> !configurationOpen));
	}

	private class PageSlot extends Slot {
		PageSlot(Container container, int slot, int x, int y) {super(container, slot, x, y);}
		@Override
		public boolean isActive() {return !configurationOpen;}
		@Override
		public boolean mayPickup(Player player) {return !configurationOpen && super.mayPickup(player);}
		@Override
		public int getMaxStackSize(ItemStack stack) {return Math.min(64, stack.getMaxStackSize());}
	}
	public boolean autoExport() {return data.get(0) != 0;}
	public int energyPercent() {return Math.clamp(data.get(4), 0, 100);}
	/**
	 * Elapsed over total work, clamped to 0..1; for example, 30 of 120 gives 0.25, and a
	 * non-positive total gives 0.
	 */
	public double progress() {return data.get(3) > 0 ? Math.clamp((double) data.get(2) / data.get(3), 0, 1) : 0;}
	public boolean isOutputSideEnabled(InfusionOutputSide side) {return (data.get(1) & side.mask()) != 0;}
	public void setConfigurationOpen(boolean open) {this.configurationOpen = open;}
	@Override
	public void broadcastChanges() {
		// Closes the page even when auto export was turned off through the shared data rather than
		// button 0.
		if (!autoExport()) configurationOpen = false;
		super.broadcastChanges();
	}
	@Override
	public boolean stillValid(Player player) {return machine.stillValid(player);}

	@Override
	public boolean clickMenuButton(Player player, int id) {
		// Only the server handles buttons, and only for the player currently viewing this menu.
		if (player.level().isClientSide || player.isSpectator() ||
			player.containerMenu != this || !stillValid(player)) return false;
		if (id == MAIN_PAGE || id == CONFIG_PAGE) {
			// The configuration page can only be opened while auto export is enabled.
			if (id == CONFIG_PAGE && !autoExport()) return false;
			configurationOpen = id == CONFIG_PAGE;
		} else if (id == 0) {
			data.set(0, autoExport() ? 0 : 1);
			if (!autoExport()) configurationOpen = false;
		} else if (id >= 1 && id <= 6) {
			if (!configurationOpen || !autoExport()) return false;
			// Buttons 1–6 flip one output-side bit with XOR, so pressing the same button twice
			// restores the mask.
			data.set(1, data.get(1) ^ InfusionOutputSide.fromButtonId(id).mask());
		} else return false;
		broadcastChanges();
		return true;
	}

	@Override
	public ItemStack quickMoveStack(Player player, int index) {
		// A non-null result means the multiplication slot already handled the shift-click.
		ItemStack multiplicationMove = MultiplicationMenus.quickMove(this, player, index);
		if (multiplicationMove != null) return multiplicationMove;
		if (configurationOpen || index < 0 || index >= slots.size()) return ItemStack.EMPTY;
		Slot slot = slots.get(index);
		if (!slot.isActive() || !slot.hasItem() || !slot.mayPickup(player)) return ItemStack.EMPTY;
		// stack is the slot's live stack and is shrunk in place by the moves, while original keeps
		// the starting count for the check below.
		ItemStack stack = slot.getItem(), original = stack.copy();
		// Machine and upgrade items go to player slots in reverse, so the hotbar end fills first.
		// From player slots, cards target only the first upgrade slot. A rod tries the rod ring,
		// and if that move reports false it goes to the material grid, as any other item does. If
		// that also reports false, the item moves from main inventory to hotbar or the reverse.
		if (index < PLAYER_START || index >= PLAYER_END) {
			AltarTransfers.move(stack, slots.subList(PLAYER_START, PLAYER_END).reversed());
		} else if (EnergizingUpgrades.isCard(stack)) {
			AltarTransfers.move(stack, slots.subList(UPGRADE_START, UPGRADE_START + 1));
		} else if (!(EnergizingRecipes.rod(stack) && AltarTransfers.move(stack, slots.subList(0, 16))) &&
			!AltarTransfers.move(stack, slots.subList(16, 25)))
				AltarTransfers.move(stack, index < HOTBAR_START ? slots.subList(HOTBAR_START, PLAYER_END)
					: slots.subList(PLAYER_START, HOTBAR_START));
		// An unchanged count means nothing moved.
		if (stack.getCount() == original.getCount()) return ItemStack.EMPTY;
		if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
		slot.onTake(player, stack);
		return original;
	}

	@Override
	public void clicked(int index, int button, ClickType type, Player player) {
		// Clicks are dropped while the page is open or on a hidden slot, but out-of-range indices
		// such as clicks outside the window still reach the default handling.
		if (!configurationOpen && (index < 0 || index >= slots.size() || slots.get(index).isActive()))
			super.clicked(index, button, type, player);
	}

	@Override
	public boolean canDragTo(Slot slot) {return slot.isActive() && super.canDragTo(slot);}

	@Override
	public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {return slot.isActive() && super.canTakeItemForPickAll(stack, slot);}

	@Override
	public void removed(Player player) {super.removed(player); machine.stopOpen(player);}
}
