/*
 * Holds one item, lets a player pick target enchantment levels for it, and on confirm charges an
 * energy cost, swapping in the enchanted result once that cost is fully paid. Menu buttons call
 * changeTarget to edit the target map and confirm to snapshot the input, result and cost.
 * serverTick refills the internal buffer from grid energy and calls payFromBuffer, which pays what
 * it can on each call. While work is pending, every slot mutator returns early, so the input
 * cannot change under the job. The item, stored power, targets and pending work are saved, then
 * checked again on load.
 */
package com.zendetor;

import appeng.api.config.AccessRestriction;
import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;
import appeng.api.networking.GridFlags;
import appeng.api.networking.GridHelper;
import appeng.api.networking.IManagedGridNode;
import appeng.api.networking.energy.IAEPowerStorage;
import appeng.me.helpers.BlockEntityNodeListener;
import appeng.me.helpers.IGridConnectedBlockEntity;

import com.zendetor.enchanting.EnchantingEnergyStorage;
import com.zendetor.enchanting.EnchantingRules;
import com.zendetor.processing.MachineProcessingRecipes;
import com.zendetor.processing.MachineTime;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.EnchantingTableBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.energy.IEnergyStorage;

public final class AEEnchantingTableBlockEntity extends EnchantingTableBlockEntity implements WorldlyContainer, MenuProvider, IGridConnectedBlockEntity, IAEPowerStorage, MachineTime.Target {
	private final MachineTime.State machineTime = new MachineTime.State();

	@Override
	public MachineTime.State machineTime() {
		return machineTime;
	}

	@Override
	public boolean acceptsMachineTime() {
		return false;
	}

	/**
	 * The single slot; setItem stores a one-item copy, so the slot never holds more than one item.
	 */
	private NonNullList<ItemStack> items = NonNullList.withSize(1, ItemStack.EMPTY);
	/**
	 * Enchantment id to chosen target level; insertion order is kept, and the entries are saved in
	 * that order.
	 */
	private final Map<ResourceLocation, Integer> targets = new LinkedHashMap<>();
	/**
	 * Copy of the input that the current targets were chosen for; setChanged compares the slot
	 * against it to decide whether to drop the targets.
	 */
	private ItemStack selectionInput = ItemStack.EMPTY;
	/**
	 * Snapshots taken by confirm; payment only continues while the slot still equals pendingInput.
	 */
	private ItemStack pendingInput = ItemStack.EMPTY;
	private ItemStack pendingResult = ItemStack.EMPTY;
	private boolean working;
	/**
	 * The cost frozen at confirm and the amount paid toward it so far; paid is a double because
	 * buffer extraction returns fractional power.
	 */
	private long totalCost;
	private double paid;
	private final EnchantingEnergyStorage energy;
	private final IEnergyStorage forgeEnergy;
	private final IManagedGridNode mainNode;

	public AEEnchantingTableBlockEntity(BlockPos position, BlockState state) {
		super(position, state);
		// The buffer receives setChanged as a callback.
		energy = new EnchantingEnergyStorage(this::setChanged);
		// Built over the same buffer, so Forge energy and AE power share one store.
		forgeEnergy = new InfusionForgeEnergyStorage(energy);
		// The node needs a channel and has no idle draw, and registers this entity as an
		// IAEPowerStorage service.
		mainNode = GridHelper.createManagedNode(this, BlockEntityNodeListener.INSTANCE)
				.setInWorldNode(true)
				.setFlags(GridFlags.REQUIRE_CHANNEL)
				.setTagName("MainNode")
				.setIdlePowerUsage(0)
				.setVisualRepresentation(ModBlocks.AE_ENCHANTING_TABLE.get())
				.addService(IAEPowerStorage.class, this);
	}

	@Override
	@SuppressWarnings({"unchecked", "rawtypes"})
	public BlockEntityType<?> getType() {
		return (BlockEntityType) ModBlockEntities.AE_ENCHANTING_TABLE.get();
	}

	@Override
	public Component getName() {
		var name = getCustomName();
		return name != null ? name : Component.translatable("block.ae2mm.ae_enchanting_table");
	}

	@Override
	public Component getDisplayName() {
		return getName();
	}

	@Override
	public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
		return new AEEnchantingTableMenu(id, inventory, this);
	}

	@Override
	public int[] getSlotsForFace(Direction side) {
		// No slots are exposed on any face, and the face checks below refuse all transfers.
		return new int[0];
	}

	@Override
	public boolean canPlaceItemThroughFace(int slot, ItemStack item, Direction direction) {
		return false;
	}

	@Override
	public boolean canTakeItemThroughFace(int slot, ItemStack item, Direction direction) {
		return false;
	}

	@Override
	public int getContainerSize() {
		return 1;
	}

	@Override
	public int getMaxStackSize() {
		return 1;
	}

	@Override
	public boolean isEmpty() {
		return items.getFirst().isEmpty();
	}

	@Override
	public ItemStack getItem(int slot) {
		return slot == 0 ? items.getFirst() : ItemStack.EMPTY;
	}

	@Override
	public boolean canPlaceItem(int slot, ItemStack item) {
		return slot == 0 && !working && EnchantingRules.accepts(item);
	}

	@Override
	public ItemStack removeItem(int slot, int amount) {
		if (working || slot != 0) {
			return ItemStack.EMPTY;
		}
		var removed = ContainerHelper.removeItem(items, slot, amount);
		if (!removed.isEmpty()) {
			setChanged();
		}
		return removed;
	}

	@Override
	public ItemStack removeItemNoUpdate(int slot) {
		if (working || slot != 0) {
			return ItemStack.EMPTY;
		}
		var removed = ContainerHelper.takeItem(items, slot);
		if (!removed.isEmpty()) {
			setChanged();
		}
		return removed;
	}

	@Override
	public void setItem(int slot, ItemStack item) {
		if (working || slot != 0) {
			return;
		}
		// A larger stack is stored as a copy with count one.
		items.set(0, item.isEmpty() ? ItemStack.EMPTY : item.copyWithCount(1));
		setChanged();
	}

	@Override
	public void clearContent() {
		if (!working) {
			items.set(0, ItemStack.EMPTY);
			setChanged();
		}
	}

	@Override
	public boolean stillValid(Player player) {
		return Container.stillValidBlockEntity(this, player);
	}

	@Override
	public void setChanged() {
		// A different input item invalidates the selected enchantments.
		if (targets != null && !working && items != null && !same(selectionInput, getItem(0))) {
			targets.clear();
			selectionInput = getItem(0).copy();
		}
		super.setChanged();
	}

	private static boolean same(ItemStack first, ItemStack second) {
		// Count and components both matter, so the same item with changed components counts as a
		// different input.
		return first.getCount() == second.getCount() && ItemStack.isSameItemSameComponents(first, second);
	}

	public Map<ResourceLocation, Integer> targets() {
		return Map.copyOf(targets);
	}

	public int targetLevel(Holder<Enchantment> enchantment) {
		return targets.getOrDefault(EnchantingRules.id(enchantment), 0);
	}

	public boolean isWorking() {
		return working;
	}

	public boolean hasChannel() {
		return mainNode.isActive();
	}

	public long paidEnergy() {
		// Fractional payment is floored for display, so 12.7 paid reports as 12.
		return Math.max(0, (long) Math.floor(paid));
	}

	public long energyCost(List<Holder<Enchantment>> catalog) {
		// While working, the frozen cost is reported. Otherwise the cost is recomputed from the
		// current targets, and a negative result, which confirm rejects, shows as 0.
		return working ? totalCost : Math.max(0, EnchantingRules.configuredCost(level, getItem(0), targets, catalog));
	}

	public boolean changeTarget(Holder<Enchantment> enchantment, int action, List<Holder<Enchantment>> catalog) {
		if (working || !EnchantingRules.applicable(getItem(0), enchantment)) {
			return false;
		}

		var existing = EnchantingRules.existingLevel(getItem(0), enchantment);
		var maximum = EnchantingRules.maxLevel(enchantment);
		var id = EnchantingRules.id(enchantment);
		// Deselecting skips the recipe filter, so a selection the filter no longer allows can
		// still be removed.
		if (action != AEEnchantingTableMenu.DESELECT && !MachineProcessingRecipes.forMachine(level, "enchanting").allows(id)) {
			return false;
		}

		var current = targets.getOrDefault(id, 0);
		// A new selection is refused when the item is already at maximum or the enchantment is
		// blocked by the other targets, but an existing selection can still be edited.
		if (current == 0 && (existing >= maximum || EnchantingRules.blocked(getItem(0), enchantment, targets, catalog))) {
			return false;
		}

		// With an existing level of 1 and a maximum of 5, the minimum is 2. SELECT from 0 gives 2.
		// INCREASE from 3 gives 4. DECREASE from 2 gives 0, which removes the entry. MINIMUM from
		// 4 gives 2. MAXIMUM gives 5.
		var minimum = existing + 1;
		var next = switch (action) {
			case AEEnchantingTableMenu.SELECT -> current > 0 ? current : minimum;
			case AEEnchantingTableMenu.DECREASE -> current > minimum ? current - 1 : 0;
			case AEEnchantingTableMenu.INCREASE -> current == 0 ? minimum : Math.min(maximum, current + 1);
			case AEEnchantingTableMenu.MINIMUM -> current > minimum ? minimum : 0;
			case AEEnchantingTableMenu.MAXIMUM -> maximum;
			case AEEnchantingTableMenu.DESELECT -> 0;
			default -> -1;
		};
		// Unknown actions and no-op changes return false, for example INCREASE at 5 when the
		// maximum is 5.
		if (next < 0 || next == current || next > maximum) {
			return false;
		}

		if (next == 0) {
			targets.remove(id);
		} else {
			targets.put(id, next);
		}
		// The input is unchanged, so setChanged keeps the edited targets and only marks the entity
		// dirty.
		setChanged();
		return true;
	}

	public boolean confirm() {
		// Confirmation only happens on the server, and only while the node has a channel.
		if (level == null || level.isClientSide || working || !hasChannel()) {
			return false;
		}
		var catalog = EnchantingRules.catalog(level);
		var cost = EnchantingRules.configuredCost(level, getItem(0), targets, catalog);
		if (cost < 0) {
			return false;
		}
		var result = EnchantingRules.result(getItem(0), targets, catalog);
		if (result.isEmpty()) {
			return false;
		}

		// The slot keeps the original item until the cost is paid. The result is held aside.
		pendingInput = getItem(0).copy();
		pendingResult = result.copy();
		totalCost = cost;
		paid = 0;
		working = true;
		setChanged();
		// A buffer that already holds enough power finishes the job within this call.
		payFromBuffer();
		return true;
	}

	// Pays the outstanding cost from the internal buffer and swaps in the result once fully paid.
	private void payFromBuffer() {
		// If the slot no longer matches the snapshot, payment stalls without cancelling the job.
		if (!working || !hasChannel() || !same(pendingInput, getItem(0))) {
			return;
		}
		var catalog = EnchantingRules.catalog(level);
		// The cost is recomputed, and payment pauses while the current configuration gives a
		// negative cost.
		if (EnchantingRules.configuredCost(level, getItem(0), targets, catalog) < 0) {
			return;
		}
		// Only the remainder is requested: with a cost of 1000 and 400.5 paid, it asks for 599.5.
		var paidNow = energy.extractAEPower(Math.max(0, totalCost - paid), Actionable.MODULATE, PowerMultiplier.ONE);
		paid += paidNow;
		// Once fully paid, the result replaces the input and all job state resets, and the targets
		// are cleared for the new item.
		if (paid >= totalCost) {
			items.set(0, pendingResult.copy());
			working = false;
			pendingInput = ItemStack.EMPTY;
			pendingResult = ItemStack.EMPTY;
			paid = 0;
			totalCost = 0;
			targets.clear();
			selectionInput = getItem(0).copy();
		}
		// The entity is marked dirty only when power moved or the job finished.
		if (paidNow > 0 || !working) {
			setChanged();
		}
	}

	public void serverTick() {
		// The tick stops here whenever MachineTime.enter returns false.
		if (!MachineTime.enter(this)) {
			return;
		}
		if (level == null || level.isClientSide || !hasChannel()) {
			return;
		}
		// Demand is the free space in the buffer. The grid's energy service is asked for that
		// much, and whatever it returns is injected. ifPresent runs the transfer only when the
		// node is in a grid.
		var demand = getAEMaxPower() - getAECurrentPower();
		if (demand > 0) {
			mainNode.ifPresent(grid -> injectAEPower(grid.getEnergyService().extractAEPower(demand, Actionable.MODULATE, PowerMultiplier.ONE), Actionable.MODULATE));
		}
		payFromBuffer();
	}

	@Override
	public IManagedGridNode getMainNode() {
		return mainNode;
	}

	@Override
	public void saveChanges() {
		setChanged();
	}

	@Override
	public void setOwner(Player player) {
		mainNode.setOwningPlayer(player);
	}

	public IEnergyStorage getForgeEnergyStorage() {
		return forgeEnergy;
	}

	@Override
	public void clearRemoved() {
		super.clearRemoved();
		// Node creation waits until the first tick. It is skipped if the entity has since been
		// removed or the node is already ready.
		GridHelper.onFirstTick(this, table -> {
			if (!table.isRemoved() && table.level != null && !table.mainNode.isReady()) {
				table.mainNode.create(table.level, table.worldPosition);
			}
		});
	}

	@Override
	public void setRemoved() {
		// The node is destroyed both on removal and on chunk unload, so the grid drops it.
		mainNode.destroy();
		super.setRemoved();
	}

	@Override
	public void onChunkUnloaded() {
		mainNode.destroy();
		super.onChunkUnloaded();
	}

	@Override
	public double injectAEPower(double amount, Actionable mode) {
		return energy.injectAEPower(amount, mode);
	}

	@Override
	public double extractAEPower(double amount, Actionable mode, PowerMultiplier multiplier) {
		return energy.extractAEPower(amount, mode, multiplier);
	}

	@Override
	public double getAECurrentPower() {
		return energy.getAECurrentPower();
	}

	@Override
	public double getAEMaxPower() {
		return energy.getAEMaxPower();
	}

	@Override
	public boolean isAEPublicPowerStorage() {
		return false;
	}

	@Override
	public AccessRestriction getPowerFlow() {
		return energy.getPowerFlow();
	}

	@Override
	protected void saveAdditional(CompoundTag data, HolderLookup.Provider registries) {
		super.saveAdditional(data, registries);
		ContainerHelper.saveAllItems(data, items, registries);
		data.putDouble("StoredAE", getAECurrentPower());
		var enchantments = new CompoundTag();
		targets.forEach((id, level) -> enchantments.putInt(id.toString(), level));
		data.put("SelectedEnchantments", enchantments);
		// Job state is written only while working; on load, a missing Cost key means no job.
		if (working) {
			var work = new CompoundTag();
			work.putLong("Cost", totalCost);
			work.putDouble("Paid", paid);
			work.put("Input", pendingInput.save(registries));
			work.put("Result", pendingResult.save(registries));
			data.put("EnchantingWork", work);
		}
		mainNode.saveToNBT(data);
	}

	@Override
	protected void loadAdditional(CompoundTag data, HolderLookup.Provider registries) {
		super.loadAdditional(data, registries);
		// A fresh list makes the slot empty when the saved data holds no item for it.
		items = NonNullList.withSize(1, ItemStack.EMPTY);
		ContainerHelper.loadAllItems(data, items, registries);
		energy.load(data.getDouble("StoredAE"));
		targets.clear();
		var enchantments = data.getCompound("SelectedEnchantments");
		for (var key : enchantments.getAllKeys()) {
			var id = ResourceLocation.tryParse(key);
			var level = enchantments.getInt(key);
			// Ids that don't parse and levels outside 1 to 255 are dropped.
			if (id != null && level > 0 && level <= 255) {
				targets.put(id, level);
			}
		}
		// Matching selectionInput to the loaded item keeps the next setChanged from clearing the
		// loaded targets.
		selectionInput = getItem(0).copy();
		var work = data.getCompound("EnchantingWork");
		pendingInput = ItemStack.parseOptional(registries, work.getCompound("Input"));
		pendingResult = ItemStack.parseOptional(registries, work.getCompound("Result"));
		// Cost is kept non-negative, and paid is made finite and clamped into the range 0 to cost.
		totalCost = Math.max(0, work.getLong("Cost"));
		paid = work.getDouble("Paid");
		if (!Double.isFinite(paid)) {
			paid = 0;
		}
		paid = Math.clamp(paid, 0, totalCost);
		// A job resumes only if a cost was saved, the result is a single item and the slot still
		// matches the snapshot; otherwise all job state is cleared.
		working = work.contains("Cost") && !pendingResult.isEmpty() && pendingResult.getCount() == 1 && same(pendingInput, getItem(0));
		if (!working) {
			totalCost = 0;
			paid = 0;
			pendingInput = ItemStack.EMPTY;
			pendingResult = ItemStack.EMPTY;
		}
		mainNode.loadFromNBT(data);
	}
}
