/*
 * Builds the Gene Bank container menu: two input slots, one output slot, 36 player slots and four
 * single-item upgrade slots, all hidden and locked while the configuration page is open. Machine
 * settings arrive through 31 synced data values, which the accessor methods decode for the screen.
 * clickMenuButton checks and applies button ids on the server, then broadcasts. quickMoveStack
 * sends speed-step items to the upgrade slots and other items to the inputs, then across the
 * player inventory. The configuration page can only stay open while auto export is on.
 */
package com.zendetor;

import com.zendetor.genebank.GeneBankTraits;
import com.zendetor.genebank.ProductiveGeneBank;
import com.zendetor.grower.TimeCrystalGrowerItems;
import com.zendetor.processing.AltarTransfers;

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

/** Gene Bank menu with a main page of slots and a configuration page for output sides. */
public final class BeeGeneBankMenu extends AbstractContainerMenu {
	public static final int INPUT_X = 8, SUBJECT_X = 32, INPUT_Y = 108, RESULT_Y = 108, RESULT_X = 152;
	/**
	 * Slot indices: 0-1 inputs, 2 result, 3-29 main inventory, 30-38 hotbar, 39-42 upgrades; each
	 * END bound is exclusive.
	 */
	public static final int PLAYER_START = 3, HOTBAR_START = 30, PLAYER_END = 39, UPGRADE_START = 39, UPGRADE_COUNT = 4;
	/**
	 * Data layout: 0 auto export, 1 output side bitmask, 2-3 progress and total, 4 effects
	 * disabled, 5 points missing, 6-10 one target per row, 11-30 four 16-bit pieces of points per
	 * row, giving five rows.
	 */
	public static final int TARGETS = 6, POINTS = 11, DATA_COUNT = 31;
	/**
	 * TARGET_BUTTON opens a run of ten ids, a decrease and an increase for each of the five rows.
	 */
	public static final int MAIN_PAGE = 100, CONFIG_PAGE = 101, EFFECTS = 102, TARGET_BUTTON = 120;

	/**
	 * configurationOpen is not in the synced data, so each side sets it on its own: the client
	 * through setConfigurationOpen, the server through clickMenuButton.
	 */
	private final Container machine; private final ContainerData data; private boolean configurationOpen;

	/** Client-side constructor backed by a placeholder container. */
	public BeeGeneBankMenu(int id, Inventory inventory) { this(id, inventory, new SimpleContainer(7)); }
	public BeeGeneBankMenu(int id, Inventory inventory, Container machine) {
		super(ModMenus.AE_BEE_GENE_BANK.get(), id); this.machine = machine;
		// With a real block entity the menu shares its live settings; otherwise a blank local
		// store is filled by sync packets.
		data = machine instanceof BeeGeneBankBlockEntity bank ? bank.getSettings() : new SimpleContainerData(DATA_COUNT);
		checkContainerSize(machine, 7); checkContainerDataCount(data, DATA_COUNT); addDataSlots(data);
		// Slot 0 accepts extraction inputs and slot 1 accepts modification inputs; input captures
		// the loop index for the anonymous slot.
		for (int i = 0; i < 2; i++) { int input = i; addSlot(new PageSlot(machine, i, i == 0 ? INPUT_X : SUBJECT_X, INPUT_Y) {
			@Override public boolean mayPlace(ItemStack stack) { return isActive() && (input == 0 ? ProductiveGeneBank.extractionInput(stack) : ProductiveGeneBank.modificationInput(stack)); }
		}); }
		addSlot(new PageSlot(machine, 2, RESULT_X, RESULT_Y) { @Override public boolean mayPlace(ItemStack stack) { return false; } });
		// Player inventory indices 9-35 form the three-row grid; indices 0-8 are the hotbar, added
		// below.
		for (int row = 0; row < 3; row++) for (int column = 0; column < 9; column++) this.addSlot(new PageSlot(inventory, 9 + column + row * 9, 8 + column * 18, 132 + row * 18));
		for (int column = 0; column < 9; column++) this.addSlot(new PageSlot(inventory, column, 8 + column * 18, 190));
		// Machine slots 3-6 each hold one item with nonzero speed steps, in a column at x 180.
		for (int i = 3; i < 7; i++) { int index = i; addSlot(new PageSlot(machine, index, 180, 5 + (index - 3) * 18) {
			@Override public boolean mayPlace(ItemStack stack) { return isActive() && TimeCrystalGrowerItems.speedSteps(stack) != 0; }
			@Override public int getMaxStackSize() { return 1; }
		}); }
		machine.startOpen(inventory.player);
	}
	/**
	 * Hides the slot and blocks placing and taking while the configuration page is open.
	 */
	private class PageSlot extends Slot {
		PageSlot(Container container, int index, int x, int y) { super(container, index, x, y); }
		@Override public boolean isActive() { return !configurationOpen; }
		@Override public boolean mayPlace(ItemStack stack) { return isActive() && super.mayPlace(stack); }
		@Override public boolean mayPickup(Player player) { return isActive() && super.mayPickup(player); }
	}

	/**
	 * Clamping through the row's trait keeps an out-of-range synced value from reaching the
	 * screen.
	 */
	public int target(int row) { return GeneBankTraits.at(row).clamp(data.get(TARGETS + row)); }
	/** Reassembles a 64-bit value from four 16-bit data slots. */
	public long points(int row) { long value = 0; for (int i = 0; i < 4; i++) value |= (data.get(POINTS + row * 4 + i) & 0xFFFFL) << (i * 16); return value; }
	public boolean effectsDisabled() { return data.get(4) != 0; }
	public boolean pointsMissing() { return data.get(5) != 0; }
	public boolean autoExport() { return data.get(0) != 0; }
	public boolean isOutputSideEnabled(InfusionOutputSide side) { return (data.get(1) & side.mask()) != 0; }

	public float progress() {
		// A zero total yields 0 instead of dividing by zero; 30 of 120 gives 0.25.
		return data.get(3) > 0 ? Math.clamp((float) data.get(2) / data.get(3), 0F, 1F) : 0F;
	}

	public void setConfigurationOpen(boolean open) { configurationOpen = open; }
	@Override public boolean stillValid(Player player) { return machine.stillValid(player); }
	/**
	 * Forces the configuration page shut before syncing whenever auto export is off.
	 */
	@Override public void broadcastChanges() { if (!autoExport()) configurationOpen = false; super.broadcastChanges(); }

	@Override public boolean clickMenuButton(Player player, int id) {
		// Only the server applies buttons, and only for a non-spectator whose open menu is this
		// one.
		if (player.level().isClientSide || player.isSpectator() || player.containerMenu != this || !stillValid(player)) return false;
		if (id == MAIN_PAGE || id == CONFIG_PAGE) {
			if (id == CONFIG_PAGE && !autoExport()) return false;
			configurationOpen = id == CONFIG_PAGE;
		} else if (id >= TARGET_BUTTON && id < TARGET_BUTTON + 10) {
			if (configurationOpen || !(machine instanceof BeeGeneBankBlockEntity bank)) return false;
			// Even offsets lower and odd offsets raise the target; id 123 gives offset 3, row 1,
			// +1.
			int offset = id - TARGET_BUTTON; if (!bank.changeTarget(offset / 2, offset % 2 == 0 ? -1 : 1)) return false;
		} else if (id == EFFECTS) {
			if (configurationOpen) return false; data.set(4, effectsDisabled() ? 0 : 1);
		} else if (id == 0) {
			data.set(0, autoExport() ? 0 : 1);
			// Turning auto export off also leaves the configuration page.
			if (!autoExport()) configurationOpen = false;
		} else {
			// XOR flips just this side's bit in the mask.
			InfusionOutputSide side = InfusionOutputSide.fromButtonId(id); if (side == null || !configurationOpen || !autoExport()) return false; data.set(1, data.get(1) ^ side.mask());
		} broadcastChanges(); return true;
	}

	@Override public ItemStack quickMoveStack(Player player, int index) {
		if (configurationOpen || index < 0 || index >= slots.size()) return ItemStack.EMPTY; Slot slot = slots.get(index);
		if (!slot.hasItem() || !slot.mayPickup(player)) return ItemStack.EMPTY; ItemStack stack = slot.getItem(), before = stack.copy();
		if (index >= PLAYER_START && index < PLAYER_END) {
			if (TimeCrystalGrowerItems.speedSteps(stack) > 0) AltarTransfers.move(stack, slots.subList(UPGRADE_START, UPGRADE_START + UPGRADE_COUNT));
			else if (!AltarTransfers.move(stack, slots.subList(0, 2))) AltarTransfers.move(stack, index < HOTBAR_START ? slots.subList(HOTBAR_START, PLAYER_END) : slots.subList(PLAYER_START, HOTBAR_START));
		} else AltarTransfers.move(stack, slots.subList(PLAYER_START, PLAYER_END).reversed());
		// Returning EMPTY when nothing moved ends the repeated shift-click loop; otherwise the
		// untouched copy is returned.
		if (stack.getCount() == before.getCount()) return ItemStack.EMPTY; if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
		slot.onTake(player, stack); return before;
	}

	/**
	 * While configuring, every slot click is ignored.
	 */
	@Override public void clicked(int index, int button, ClickType type, Player player) { if (!configurationOpen) super.clicked(index, button, type, player); }
	/**
	 * The result slot, index 2, is excluded from drag distribution.
	 */
	@Override public boolean canDragTo(Slot slot) { return slot.isActive() && slot.index != 2 && super.canDragTo(slot); }
	@Override public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) { return slot.isActive() && super.canTakeItemForPickAll(stack, slot); }
	/**
	 * Balances the startOpen call made in the constructor.
	 */
	@Override public void removed(Player player) { super.removed(player); machine.stopOpen(player); }
}
