/*
 * Runs a fishing machine on AE power. Each server tick it tops up its internal energy from the
 * grid and advances a fishing batch while the node is active and a fishing rod is in the rod slot.
 * It then optionally pushes catch into neighbouring item handlers. Of its 32 slots, only the 27
 * outputs are visible to automation, and only for extraction. A six-value ContainerData exposes
 * settings and progress to the menu. The grid node is created on the first tick and destroyed on
 * removal or chunk unload.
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

import com.zendetor.automation.BulkItemExport;
import com.zendetor.enchanting.EnchantingEnergyStorage;
import com.zendetor.fishing.FishingLoot;
import com.zendetor.fishing.FishingProcessor;
import com.zendetor.processing.MachineTime;
import com.zendetor.production.MultiplicationHost;
import com.zendetor.production.MultiplicationUpgrade;

import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.IItemHandler;

/** AE-powered fishing machine that exports its catch to adjacent inventories. */
public final class AEFishBlockEntity extends BaseContainerBlockEntity implements IGridConnectedBlockEntity,
	IAEPowerStorage, WorldlyContainer, MultiplicationHost, MachineTime.Target {
	private final MachineTime.State machineTime = new MachineTime.State();
	@Override public MachineTime.State machineTime() {return machineTime;}

	private final MultiplicationUpgrade multiplicationUpgrade = new MultiplicationUpgrade(this);
	/**
	 * Slots 0–26 hold catch, 27 the rod and 28–31 upgrade cards, 32 in all.
	 */
	public static final int OUTPUT_COUNT = 27, ROD_SLOT = 27, UPGRADE_START = 28, UPGRADE_COUNT = 4, INVENTORY_SIZE = UPGRADE_START + UPGRADE_COUNT;
	@Override public MultiplicationUpgrade multiplicationUpgrade() {return multiplicationUpgrade;}
	private NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
	private boolean autoExport, blockUnstackable;
	private int outputSides, mode;
	private final FishingProcessor processing = new FishingProcessor();
	private final EnchantingEnergyStorage energy = new EnchantingEnergyStorage(this::setChanged);
	private final IEnergyStorage forgeEnergy = new InfusionForgeEnergyStorage(energy);
	private final IManagedGridNode mainNode = GridHelper.createManagedNode(this, BlockEntityNodeListener.INSTANCE)
		.setInWorldNode(true).setFlags(GridFlags.REQUIRE_CHANNEL).setTagName("MainNode").setIdlePowerUsage(0)
		.setVisualRepresentation(ModBlocks.AE_FISH.get()).addService(IAEPowerStorage.class, this);
	/**
	 * Automation view of the 27 output slots. Inserts are refused by returning the stack
	 * untouched. Extraction takes the smallest of the requested amount, the stack count and the
	 * max stack size; for example, asking 64 from 16 ender pearls yields 16.
	 */
	private final IItemHandler automation = new IItemHandler() {
		public int getSlots() {return OUTPUT_COUNT;}
		public ItemStack getStackInSlot(int slot) {validate(slot); return getItem(slot);}
		public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {validate(slot); return stack;}
		public ItemStack extractItem(int slot, int amount, boolean simulate) {
			validate(slot); ItemStack stack = getItem(slot);
			if (amount <= 0 || stack.isEmpty()) return ItemStack.EMPTY;
			int count = Math.min(Math.min(amount, stack.getCount()), stack.getMaxStackSize());
			return simulate ? stack.copyWithCount(count) : removeItem(slot, count);
		}
		public int getSlotLimit(int slot) {validate(slot); return 64;}
		public boolean isItemValid(int slot, ItemStack stack) {validate(slot); return false;}
		// Out-of-range slot numbers throw rather than reaching the rod or upgrade slots.
		private void validate(int slot) {if (slot < 0 || slot >= OUTPUT_COUNT) throw new IndexOutOfBoundsException(slot);}
	};
	/**
	 * Indices 0, 1, 4 and 5 are writable settings, while 2 and 3 report batch progress and ignore
	 * writes without marking the entity changed.
	 */
	private final ContainerData settings = new ContainerData() {
		public int get(int index) {return switch (index) {
			case 0 -> autoExport ? 1 : 0;
			case 1 -> outputSides;
			case 2 -> processing.ticks();
			case 3 -> processing.duration();
			case 4 -> mode;
			case 5 -> blockUnstackable ? 1 : 0;
			default -> 0;
		};}
		public void set(int index, int value) {
			switch (index) {
				case 0 -> autoExport = value != 0;
				// Bits outside the known sides are dropped.
				case 1 -> outputSides = value & InfusionOutputSide.ALL_SIDES;
				case 4 -> mode = Math.clamp(value, 0, 3);
				case 5 -> blockUnstackable = value != 0;
				default -> {return;}
			}
			setChanged();
		}
		public int getCount() {return 6;}
	};

	public AEFishBlockEntity(BlockPos pos, BlockState state) {super(ModBlockEntities.AE_FISH.get(), pos, state);}
	public int getContainerSize() {return INVENTORY_SIZE;}
	public static boolean acceptsRod(ItemStack stack) {return stack.is(Items.FISHING_ROD);}
	@Override
	public boolean canPlaceItem(int slot, ItemStack stack) {
		// && binds before ||, so rods fit only slot 27 and accepted cards only slots 28–31, while
		// output slots accept nothing.
		return slot == ROD_SLOT && acceptsRod(stack) || slot >= UPGRADE_START && slot < INVENTORY_SIZE && InfusionUpgradeCards.accepts(stack);
	}
	@Override
	public void setItem(int slot, ItemStack stack) {stack.limitSize(slot >= ROD_SLOT ? 1 : stack.getMaxStackSize()); items.set(slot, stack); setChanged();}
	@Override public void clearContent() {super.clearContent(); setChanged();}
	protected NonNullList<ItemStack> getItems() {return items;}
	protected void setItems(NonNullList<ItemStack> value) {items = value;}
	protected Component getDefaultName() {return Component.translatable("block.ae2mm.ae_fish");}
	protected AbstractContainerMenu createMenu(int id, Inventory inventory) {return new AEFishMenu(id, inventory, this);}
	public ContainerData getSettings() {return settings;}
	public IItemHandler getAutomationInventory() {return automation;}
	/**
	 * Every face lists all output slots, but face insertion is always refused and extraction is
	 * limited to those slots.
	 */
	public int[] getSlotsForFace(Direction side) {return IntStream.range(0, OUTPUT_COUNT).toArray();}
	public boolean canPlaceItemThroughFace(int slot, ItemStack stack, Direction side) {return false;}
	public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side) {return slot >= 0 && slot < OUTPUT_COUNT;}
	public IEnergyStorage getForgeEnergyStorage() {return forgeEnergy;}
	public List<ItemStack> paidDrops() {return processing.paidDrops();}
	@Override public IManagedGridNode getMainNode() {return mainNode;}
	public void saveChanges() {setChanged();}
	public void setOwner(Player player) {mainNode.setOwningPlayer(player);}
	@Override
	public void clearRemoved() {
		super.clearRemoved();
		// Node creation waits for the first tick, when the level is set, and is skipped if the
		// entity was removed in the meantime or the node already exists.
		GridHelper.onFirstTick(this, machine -> {
			if (!machine.isRemoved() && machine.level != null && !machine.mainNode.isReady()) machine.mainNode.create(machine.level, machine.worldPosition);
		});
	}
	@Override public void setRemoved() {mainNode.destroy(); super.setRemoved();}
	@Override public void onChunkUnloaded() {mainNode.destroy(); super.onChunkUnloaded();}

	public void serverTick() {
		// Each gate can end the tick early: MachineTime first, then the multiplication upgrade,
		// then a non-server level.
		if (!MachineTime.enter(this)) return;
		if (!multiplicationUpgrade.tick()) return;
		if (!(level instanceof ServerLevel server)) return;
		if (mainNode.isActive()) {
			// Requests exactly the missing AE (1000 max with 600 stored asks for 400) and stores
			// whatever the grid returns.
			double demand = getAEMaxPower() - getAECurrentPower();
			if (demand > 0) mainNode.ifPresent(grid -> injectAEPower(grid.getEnergyService().extractAEPower(demand, Actionable.MODULATE, PowerMultiplier.ONE), Actionable.MODULATE));
			if (acceptsRod(getItem(ROD_SLOT))) fish(server);
		}
		// Export runs even when the node is inactive, but only with auto export on, at least one
		// side chosen and some output slot holding items.
		if (!autoExport || outputSides == 0 || !hasOutput()) return;
		Direction front = getBlockState().getValue(AEFishBlock.FACING);
		// Sides are tried in enum order, and the loop stops once the outputs are empty. Each side
		// maps to a world direction relative to the block's FACING, and the neighbour is queried
		// on its face toward this block, only if its chunk is loaded.
		for (InfusionOutputSide side : InfusionOutputSide.values()) {
			if (!hasOutput()) return;
			if ((outputSides & side.mask()) == 0) continue;
			Direction direction = side.worldDirection(front); BlockPos pos = worldPosition.relative(direction);
			IItemHandler target = level.hasChunkAt(pos)
				? level.getCapability(Capabilities.ItemHandler.BLOCK, pos, direction.getOpposite()) : null;
			if (target == null) continue;
			for (int slot = 0; slot < OUTPUT_COUNT; slot++) {
				ItemStack stack = getItem(slot); if (stack.isEmpty()) continue;
				ItemStack rest = BulkItemExport.insert(target, stack);
				// Only stacks that actually lost items are written back.
				if (rest.getCount() < stack.getCount()) setItem(slot, rest);
			}
		}
	}

	private void fish(ServerLevel server) {
		// An overload card counts only as overload and any other accepted card as speed, so two
		// overload cards and one other card give overload 2 and speed 1. While a batch runs, both
		// stay 0.
		int speed = 0, overload = 0;
		// Upgrades are only counted while no batch is in progress.
		if (!processing.hasBatch()) for (int slot = UPGRADE_START; slot < INVENTORY_SIZE; slot++)
			if (InfusionUpgradeCards.isOverload(getItem(slot))) overload++;
			else if (InfusionUpgradeCards.accepts(getItem(slot))) speed++;
		// The unstackable-block option is ORed into the mode as a FishingLoot flag.
		int selection = mode | (blockUnstackable ? FishingLoot.BLOCK_UNSTACKABLE : 0);
		processing.tick(this, energy, true, true, speed, overload, selection,
			selected -> FishingLoot.roll(server, worldPosition, selected), this::setChanged, server);
	}

	private boolean hasOutput() {
		for (int slot = 0; slot < OUTPUT_COUNT; slot++) if (!getItem(slot).isEmpty()) return true;
		return false;
	}

	/** Puts single cards from the held stack into empty upgrade slots and returns how many were installed. */
	public int installUpgradeCards(ItemStack held) {
		if (level == null || level.isClientSide || !InfusionUpgradeCards.accepts(held)) return 0;
		int installed = 0;
		// Fills empty upgrade slots in order with one-item copies until the held count is used up.
		// held itself is not shrunk, and the returned count is what was taken; for example,
		// holding 3 with slots 28 and 30 empty installs 2.
		for (int slot = UPGRADE_START; slot < INVENTORY_SIZE && installed < held.getCount(); slot++) if (getItem(slot).isEmpty()) {
			setItem(slot, held.copyWithCount(1));
			installed++;
		}
		return installed;
	}

	public double injectAEPower(double value, Actionable action) {return energy.injectAEPower(value, action);}
	public double extractAEPower(double value, Actionable action, PowerMultiplier multiplier) {return energy.extractAEPower(value, action, multiplier);}
	public double getAEMaxPower() {return energy.getAEMaxPower();}
	public double getAECurrentPower() {return energy.getAECurrentPower();}
	public boolean isAEPublicPowerStorage() {return false;}
	public AccessRestriction getPowerFlow() {return energy.getPowerFlow();}

	protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.saveAdditional(tag, registries);
		multiplicationUpgrade.save(tag, registries);
		ContainerHelper.saveAllItems(tag, items, registries);
		tag.putBoolean("AutoExport", autoExport); tag.putInt("OutputSides", outputSides);
		tag.putInt("FishingMode", mode); tag.putBoolean("BlockUnstackable", blockUnstackable);
		tag.putDouble("StoredAE", getAECurrentPower()); tag.put("FishingWork", processing.save(registries));
		mainNode.saveToNBT(tag);
	}

	protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.loadAdditional(tag, registries);
		multiplicationUpgrade.load(tag, registries);
		// A fresh full-size list makes slots missing from the tag load as empty instead of keeping
		// earlier items.
		items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY); ContainerHelper.loadAllItems(tag, items, registries);
		// Side bits are masked and the mode clamped to 0..3, just as settings writes are, so
		// loaded values stay in range.
		autoExport = tag.getBoolean("AutoExport"); outputSides = tag.getInt("OutputSides") & InfusionOutputSide.ALL_SIDES;
		mode = Math.clamp(tag.getInt("FishingMode"), 0, 3); blockUnstackable = tag.getBoolean("BlockUnstackable");
		energy.load(tag.getDouble("StoredAE")); processing.load(tag.getCompound("FishingWork"), registries);
		mainNode.loadFromNBT(tag);
	}
}
