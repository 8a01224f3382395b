/*
 * Menu for the enchanting table: one table slot followed by 36 player inventory slots, with table
 * state sent to the client through int data slots. On the server, data reads live values from the
 * block entity. On the client, a SimpleContainer and SimpleContainerData stand in and are filled
 * by sync, and each query method reads data either way. Button ids are decoded into confirm or
 * changeTarget calls. Slot 0 refuses every interaction while the synced working flag is set.
 */
package com.zendetor;

import com.zendetor.enchanting.EnchantingRules;
import com.zendetor.processing.MachineProcessingRecipes;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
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
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.Level;

public final class AEEnchantingTableMenu extends AbstractContainerMenu {
	public static final int IMAGE_WIDTH = 176;
	public static final int IMAGE_HEIGHT = 170;
	/**
	 * CONFIRM and SELECT share 0, but they never collide: CONFIRM is a raw button id, while SELECT
	 * is an action offset inside ids that start at ACTION_BASE.
	 */
	public static final int CONFIRM = 0;
	public static final int SELECT = 0;
	public static final int DECREASE = 1;
	public static final int INCREASE = 2;
	public static final int MINIMUM = 3;
	public static final int MAXIMUM = 4;
	public static final int DESELECT = 5;

	private static final int HEADER = 12;
	private static final int ACTION_BASE = 100;
	private static final int ACTION_COUNT = 6;
	private final Container table;
	private final Level level;
	/**
	 * Catalog indexes fix both the data slot of each target level and the button id of each
	 * action.
	 */
	private final List<Holder<Enchantment>> catalog;
	private final ContainerData data;

	public AEEnchantingTableMenu(int id, Inventory inventory) {
		this(id, inventory, new SimpleContainer(1));
	}

	public AEEnchantingTableMenu(int id, Inventory inventory, Container table) {
		super(ModMenus.AE_ENCHANTING_TABLE.get(), id);
		checkContainerSize(table, 1);
		this.table = table;
		level = inventory.player.level();
		catalog = EnchantingRules.catalog(inventory.player.level());
		// Data layout: 0-1 stored power, 2 channel, 3 working, 4-7 paid energy, 8-11 energy cost,
		// then one target level per catalog entry.
		data = table instanceof AEEnchantingTableBlockEntity entity ? new ContainerData() {
			@Override
			public int getCount() {
				return HEADER + catalog.size();
			}

			@Override
			public int get(int index) {
				if (index == 0) {
					// The stored power is cast to int, dropping its fraction, and split into
					// 16-bit halves. For example, 70000 becomes 4464 in slot 0 and 1 in slot 1.
					return (int) entity.getAECurrentPower() & 0xFFFF;
				}
				if (index == 1) {
					return (int) entity.getAECurrentPower() >>> 16;
				}
				if (index == 2) {
					return entity.hasChannel() ? 1 : 0;
				}
				if (index == 3) {
					return entity.isWorking() ? 1 : 0;
				}
				if (index >= 4 && index < 8) {
					return part(entity.paidEnergy(), index - 4);
				}
				if (index >= 8 && index < 12) {
					return part(entity.energyCost(catalog), index - 8);
				}
				// Each slot from HEADER onward holds the target level of the catalog entry at
				// index minus HEADER.
				if (index >= HEADER && index < getCount()) {
					return entity.targetLevel(catalog.get(index - HEADER));
				}
				return 0;
			}

			@Override
			public void set(int index, int value) {
			}
		} : new SimpleContainerData(HEADER + catalog.size());
		addDataSlots(data);
		// Menu slot 0 refuses placement and pickup while the synced working flag is set, on top of
		// the table's own checks.
		addSlot(new Slot(table, 0, 8, 38) {
			@Override
			public int getMaxStackSize() {
				return 1;
			}

			@Override
			public int getMaxStackSize(ItemStack item) {
				return 1;
			}

			@Override
			public boolean mayPlace(ItemStack item) {
				return !AEEnchantingTableMenu.this.isWorking() && EnchantingRules.accepts(item) && table.canPlaceItem(0, item);
			}

			@Override
			public boolean mayPickup(Player player) {
				return !AEEnchantingTableMenu.this.isWorking() && super.mayPickup(player);
			}
		});
		// The main inventory becomes menu slots 1 to 27 and the hotbar becomes slots 28 to 36.
		for (var row = 0; row < 3; row++) {
			for (var column = 0; column < 9; column++) {
				addSlot(new Slot(inventory, column + row * 9 + 9, 8 + column * 18, 88 + row * 18));
			}
		}
		for (var column = 0; column < 9; column++) {
			addSlot(new Slot(inventory, column, 8 + column * 18, 146));
		}
		table.startOpen(inventory.player);
	}

	// Splits a long into 16-bit parts, since data slots are synced as shorts.
	private static int part(long value, int index) {
		// For example, part(70000, 0) is 4464 and part(70000, 1) is 1.
		return (int) (value >>> (index * 16)) & 0xFFFF;
	}

	private long value(int start) {
		long value = 0;
		for (var i = 0; i < 4; i++) {
			// Four 16-bit parts are rebuilt low part first, so parts 4464, 1, 0, 0 give 70000. A
			// value with the top bit set would be negative and is clamped to 0.
			value |= ((long) data.get(start + i) & 0xFFFF) << (i * 16);
		}
		return Math.max(0, value);
	}

	public ItemStack input() {
		return table.getItem(0);
	}

	public List<Holder<Enchantment>> availableEnchantments() {
		return catalog.stream().filter(enchantment -> EnchantingRules.applicable(input(), enchantment)).toList();
	}

	public int targetLevel(Holder<Enchantment> enchantment) {
		var index = catalog.indexOf(enchantment);
		return index >= 0 ? data.get(HEADER + index) : 0;
	}

	public int existingLevel(Holder<Enchantment> enchantment) {
		return EnchantingRules.existingLevel(input(), enchantment);
	}

	public int maxLevel(Holder<Enchantment> enchantment) {
		return EnchantingRules.maxLevel(enchantment);
	}

	/**
	 * The selection map is rebuilt from the synced levels, so the blocked and cost checks use the
	 * same targets as the server.
	 */
	private Map<ResourceLocation, Integer> selections() {
		var selected = new LinkedHashMap<ResourceLocation, Integer>();
		for (var enchantment : catalog) {
			var target = targetLevel(enchantment);
			if (target > 0) {
				selected.put(EnchantingRules.id(enchantment), target);
			}
		}
		return selected;
	}

	public boolean isBlocked(Holder<Enchantment> enchantment) {
		return !MachineProcessingRecipes.forMachine(level, "enchanting").allows(EnchantingRules.id(enchantment))
				|| EnchantingRules.blocked(input(), enchantment, selections(), catalog);
	}

	public boolean isWorking() {
		return data.get(3) != 0;
	}

	public boolean isWorkValid() {
		return !isWorking() || EnchantingRules.configuredCost(level, input(), selections(), catalog) >= 0;
	}

	public boolean hasChannel() {
		return data.get(2) != 0;
	}

	public long energyCost() {
		return value(8);
	}

	public long paidEnergy() {
		return value(4);
	}

	public int storedEnergy() {
		// Joins the two 16-bit halves written for slots 0 and 1.
		return (data.get(0) & 0xFFFF) | ((data.get(1) & 0xFFFF) << 16);
	}

	public boolean canConfirm() {
		return !isWorking() && hasChannel() && EnchantingRules.configuredCost(level, input(), selections(), catalog) >= 0;
	}

	// Button ids encode the catalog index and the action: ACTION_BASE + index * ACTION_COUNT + action.
	public int actionId(Holder<Enchantment> enchantment, int action) {
		var index = catalog.indexOf(enchantment);
		// For catalog index 2 and INCREASE, the id is 100 + 2 * 6 + 2 = 114. An unknown
		// enchantment or an out-of-range action gives -1.
		return index < 0 || action < SELECT || action > DESELECT ? -1 : ACTION_BASE + index * ACTION_COUNT + action;
	}

	@Override
	public boolean clickMenuButton(Player player, int button) {
		// Buttons are handled only on the server, only for a non-spectator whose open menu is this
		// one and who can still reach the table.
		if (!(table instanceof AEEnchantingTableBlockEntity entity) || player.level().isClientSide || player.isSpectator() || player.containerMenu != this || !stillValid(player)) {
			return false;
		}
		boolean changed;
		if (button == CONFIRM) {
			changed = entity.confirm();
		} else {
			// Id 114 decodes to 14: index 14 / 6 = 2, action 14 % 6 = 2. Ids from 1 to 99 give a
			// negative value and are rejected.
			var encoded = button - ACTION_BASE;
			if (encoded < 0 || encoded / ACTION_COUNT >= catalog.size()) {
				return false;
			}
			changed = entity.changeTarget(catalog.get(encoded / ACTION_COUNT), encoded % ACTION_COUNT, catalog);
		}
		if (changed) {
			// broadcastChanges pushes the updated data slots right away.
			broadcastChanges();
		}
		return changed;
	}

	@Override
	public boolean stillValid(Player player) {
		return table.stillValid(player);
	}

	@Override
	public ItemStack quickMoveStack(Player player, int index) {
		if (index < 0 || index >= slots.size()) {
			return ItemStack.EMPTY;
		}
		var slot = slots.get(index);
		if (!slot.hasItem() || !slot.mayPickup(player)) {
			return ItemStack.EMPTY;
		}
		var stack = slot.getItem();
		var original = stack.copy();
		if (index == 0) {
			// From the table slot, the item goes to player slots 1 to 36, filled from the end.
			if (!moveItemStackTo(stack, 1, 37, true)) {
				return ItemStack.EMPTY;
			}
		} else {
			// From the inventory, the table slot is tried first. If nothing moved, the item goes
			// between the main inventory and the hotbar.
			if (slots.getFirst().mayPlace(stack)) {
				moveItemStackTo(stack, 0, 1, false);
			}
			if (stack.getCount() == original.getCount()) {
				if (index < 28) {
					if (!moveItemStackTo(stack, 28, 37, false)) {
						return ItemStack.EMPTY;
					}
				} else if (!moveItemStackTo(stack, 1, 28, false)) {
					return ItemStack.EMPTY;
				}
			}
		}
		// Returning empty signals that nothing moved.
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
	public void clicked(int slot, int button, ClickType action, Player player) {
		// Every click type on slot 0 is ignored while working; dragging and pick-all below apply
		// the same lock.
		if (slot == 0 && isWorking()) {
			return;
		}
		super.clicked(slot, button, action, player);
	}

	@Override
	public boolean canDragTo(Slot slot) {
		return (slot.index != 0 || !isWorking()) && super.canDragTo(slot);
	}

	@Override
	public boolean canTakeItemForPickAll(ItemStack carried, Slot slot) {
		return (slot.index != 0 || !isWorking()) && super.canTakeItemForPickAll(carried, slot);
	}

	@Override
	public void removed(Player player) {
		super.removed(player);
		// Pairs with the startOpen call made in the constructor.
		table.stopOpen(player);
	}
}
