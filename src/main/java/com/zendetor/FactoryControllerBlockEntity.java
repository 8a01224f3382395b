/*
 * Runs the controller block of a multiblock factory: it holds three upgrade slots, an AE2 grid
 * node offering a crafting provider and an upgrade-order requester, and the formation that places
 * the structure in the world. Each server tick runs in a fixed order: a machine-time gate,
 * upgrade-order work, a structure refresh, slot migration, the multiplication tick, status and
 * dismantle timeouts, and finally the shared processor and its display sync. The processor is
 * fetched from server-wide processing data keyed by the active formation, so every controller of
 * one formation reaches the same engine. Menu state travels as indexed ints through menuData,
 * while formation, projection and the task display reach clients through the update tag.
 */
package com.zendetor;

import appeng.api.networking.GridFlags;
import appeng.api.networking.GridHelper;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IManagedGridNode;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.stacks.GenericStack;
import appeng.me.helpers.BlockEntityNodeListener;
import appeng.me.helpers.IGridConnectedBlockEntity;

import com.zendetor.factory.FactoryBatchProviders;
import com.zendetor.factory.FactoryCraftingProvider;
import com.zendetor.factory.FactoryFormation;
import com.zendetor.factory.FactoryProcessingData;
import com.zendetor.factory.FactoryProcessor;
import com.zendetor.factory.FactoryStructure;
import com.zendetor.factory.FactoryStructures;
import com.zendetor.factory.FactoryUpgradeOrders;
import com.zendetor.processing.MachineTime;
import com.zendetor.production.MultiplicationHost;
import com.zendetor.production.MultiplicationUpgrade;
import com.zendetor.structure.StructureCheckClock;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class FactoryControllerBlockEntity extends BaseContainerBlockEntity implements IGridConnectedBlockEntity, MultiplicationHost, MachineTime.Target {
    private final MachineTime.State machineTime = new MachineTime.State();

    @Override
    public MachineTime.State machineTime() {
        return machineTime;
    }

    @Override
    public boolean acceptsMachineTime() {
        // Machine time is taken only by a formed factory whose upgrades do not mark it creative.
        return isFormed() && !FactoryUpgradeCards.creative(this);
    }

    @Override
    public BlockEntity machineTimeRecipient(BlockEntity self) {
        // Machine time is forwarded to whatever controller FactoryProcessor.host picks for this
        // one, so time spent on any controller lands on that single host.
        return FactoryProcessor.host(this);
    }

    private final MultiplicationUpgrade multiplicationUpgrade = new MultiplicationUpgrade(this);
    private final FactoryUpgradeOrders upgradeOrders = new FactoryUpgradeOrders(this);
    /**
     * Slots 0 and 1 hold ordinary upgrades and slot 2 is the creative slot, so UPGRADE_COUNT comes
     * to 3.
     */
    public static final int CREATIVE_SLOT = 2;
    public static final int UPGRADE_COUNT = CREATIVE_SLOT + 1;
    /**
     * Status codes are shown to the menu through index 6, with their count through index 7; any
     * non-idle code reverts to STATUS_IDLE after 40 ticks.
     */
    public static final int STATUS_IDLE = 0;
    public static final int STATUS_MATERIALS = 1;
    public static final int STATUS_CONFLICT = 2;
    public static final int STATUS_PLACED = 3;
    public static final int STATUS_DISMANTLED = 4;
    public static final int STATUS_ALREADY_FORMED = 5;
    public static final int STATUS_RETURN_FULL = 6;
    public static final int STATUS_NOT_FORMED = 7;
    public static final int STATUS_DISMANTLE_PROGRESS = 8;
    public static final int STATUS_PLACEMENT_FAILED = 9;

    @Override
    public MultiplicationUpgrade multiplicationUpgrade() { return multiplicationUpgrade; }
    private NonNullList<ItemStack> items = NonNullList.withSize(UPGRADE_COUNT, ItemStack.EMPTY);
    private FactoryFormation formation;
    /**
     * Keeps the last non-null formation after formation is cleared, so processing and saving still
     * have a formation to use while the structure is unformed.
     */
    private FactoryFormation processingFormation;
    private List<GenericStack> taskDisplay = List.of();
    private final StructureCheckClock structureCheck = new StructureCheckClock();
    private boolean projectionEnabled;
    private int actionStatus;
    private int actionAmount;
    /**
     * Counts down from 40 when a non-idle status is set; serverTick resets the status to idle when
     * it reaches zero.
     */
    private int actionStatusTicks;
    private int dismantleClicks;
    /**
     * Long.MIN_VALUE means no click yet; elapsed time is compared only when the same player clicks
     * again or clicks are pending.
     */
    private long lastDismantleClick = Long.MIN_VALUE;
    private UUID lastDismantler;
    /**
     * The node needs a channel and draws no idle power; clearRemoved creates it on the first tick.
     */
    private final IManagedGridNode mainNode = GridHelper.createManagedNode(this, BlockEntityNodeListener.INSTANCE)
            .setInWorldNode(true)
            .setFlags(GridFlags.REQUIRE_CHANNEL)
            .setTagName("MainNode")
            .setIdlePowerUsage(0)
            .setVisualRepresentation(ModBlocks.AE_FACTORY_CONTROLLER.get());
    /**
     * Read-only view of controller state for the menu, one int per index; the menu side decodes
     * the indices.
     */
    private final ContainerData menuData = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                case 0 -> isFormed() ? 1 : 0;
                case 1 -> FactoryUpgradeCards.parallel(FactoryControllerBlockEntity.this);
                // Creative factories report a duration of 1 tick.
                case 2 -> FactoryUpgradeCards.creative(FactoryControllerBlockEntity.this)
                        ? 1 : FactoryUpgradeCards.durationTicks(FactoryControllerBlockEntity.this);
                case 3 -> isAeConnected() ? 1 : 0;
                case 4 -> projectionEnabled ? 1 : 0;
                case 5 -> dismantleClicks;
                case 6 -> actionStatus;
                case 7 -> actionAmount;
                case 8 -> FactoryUpgradeCards.count(FactoryControllerBlockEntity.this, FactoryUpgradeCards.Kind.AE_SPEED);
                case 9 -> FactoryUpgradeCards.count(FactoryControllerBlockEntity.this, FactoryUpgradeCards.Kind.OVERLOAD);
                case 10 -> FactoryUpgradeCards.count(FactoryControllerBlockEntity.this, FactoryUpgradeCards.Kind.MEKANISM_SPEED);
                case 11 -> FactoryUpgradeCards.count(FactoryControllerBlockEntity.this, FactoryUpgradeCards.Kind.MEKANISM_STACK);
                case 12 -> processor() == null ? 0 : processor().progress();
                case 13 -> processor() == null ? 0 : processor().state();
                case 14 -> processor() == null ? 0 : processor().illegal();
                case 15 -> processor() == null ? 0 : processor().queued();
                case 16 -> processor() == null ? 0 : processor().activeCount();
                case 17 -> processor() == null ? 0 : processor().chemicalPaused();
                // The packed block position is split across four indices of 16 bits each, because
                // vanilla syncs container data as shorts; for a packed value 0x0001000200030004,
                // index 18 gives 0x0004, index 19 gives 0x0003, index 20 gives 0x0002 and index 21
                // gives 0x0001.
                case 18, 19, 20, 21 -> (int) (worldPosition.asLong() >>> ((index - 18) * 16)) & 0xffff;
                // Indices 22 and 23 carry the high 16 bits of queued and activeCount, so indices
                // 15 and 16 only need to survive as their low 16 bits.
                case 22 -> processor() == null ? 0 : processor().queued() >>> 16;
                case 23 -> processor() == null ? 0 : processor().activeCount() >>> 16;
                case 24 -> FactoryUpgradeCards.creative(FactoryControllerBlockEntity.this) ? 1 : 0;
                default -> 0;
            };
        }

        // Writes from the client are ignored, so the menu cannot change controller state through
        // this data.
        @Override
        public void set(int index, int value) {
        }

        @Override
        public int getCount() {
            return 25;
        }
    };

    public FactoryControllerBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.AE_FACTORY_CONTROLLER.get(), pos, state);
        // The crafting provider is wrapped by FactoryBatchProviders before registration, and
        // upgradeOrders is registered as the requester of this same node.
        mainNode.addService(ICraftingProvider.class, FactoryBatchProviders.create(new FactoryCraftingProvider(this)));
        mainNode.addService(ICraftingRequester.class, upgradeOrders);
    }

    public FactoryFormation formation() {
        return formation;
    }

    public FactoryFormation processingFormation() {
        // Falls back to the remembered processing formation while the structure is unformed.
        return formation != null ? formation : processingFormation;
    }

    public FactoryProcessor processor() {
        FactoryFormation active = processingFormation();
        // Gives null on the client or with no formation at all, which is why every
        // processor-backed menu index falls back to 0.
        return level instanceof ServerLevel serverLevel && active != null
                ? FactoryProcessingData.get(serverLevel.getServer()).engine(serverLevel, active)
                : null;
    }

    public List<GenericStack> taskDisplay() {
        return taskDisplay;
    }

    public boolean isFormed() {
        // Formation alone is not enough: structures must also be enabled globally.
        return formation != null && FactoryStructures.enabled();
    }

    public boolean isUpgradeController() {
        // The upgrade controller is the one sitting at the definition's second controller offset,
        // after the formation maps that offset to a world position.
        return isFormed() && formation.position(FactoryStructure.definition().controllerOffsets().get(1)).equals(worldPosition);
    }

    public FactoryUpgradeOrders upgradeOrders() {
        return upgradeOrders;
    }

    public IGrid upgradeGrid() {
        // Gives a grid only when the node is online and active and the grid holds at least one
        // node not owned by a factory controller; a grid of controllers alone counts as none.
        if (!mainNode.isOnline() || !mainNode.isActive()) {
            return null;
        }
        IGrid grid = mainNode.getGrid();
        if (grid != null) {
            for (IGridNode node : grid.getNodes()) {
                if (!(node.getOwner() instanceof FactoryControllerBlockEntity)) {
                    return grid;
                }
            }
        }
        return null;
    }

    public boolean projectionEnabled() {
        return projectionEnabled;
    }

    public int actionStatus() {
        return actionStatus;
    }

    public int actionAmount() {
        return actionAmount;
    }

    public int dismantleClicks() {
        return dismantleClicks;
    }

    public ContainerData getMenuData() {
        return menuData;
    }

    public ItemStack getUpgrade(int index) {
        // Indices outside 0 to 2 give an empty stack instead of throwing.
        return index >= 0 && index < UPGRADE_COUNT ? getItem(index) : ItemStack.EMPTY;
    }

    public void setActionStatus(int status, int amount) {
        actionStatus = status;
        // Negative amounts are clamped to 0; setting STATUS_IDLE clears the timeout at once.
        actionAmount = Math.max(0, amount);
        actionStatusTicks = status == STATUS_IDLE ? 0 : 40;
        setChanged();
    }

    public void resetDismantleSequence() {
        dismantleClicks = 0;
        lastDismantleClick = Long.MIN_VALUE;
        lastDismantler = null;
        setChanged();
    }

    /**
     * Dismantling takes 8 clicks by one player, each within 20 ticks of the one before. For
     * example, clicks at ticks 100, 110 and 115 count 1, 2 and 3, while a click at tick 140 comes
     * 25 ticks after 115 and starts over at 1. An unformed controller only resets the count and
     * reports STATUS_NOT_FORMED.
     */
    public void recordDismantleClick(Player player) {
        if (!isFormed()) {
            resetDismantleSequence();
            setActionStatus(STATUS_NOT_FORMED, 0);
            return;
        }
        long now = level == null ? 0 : level.getGameTime();
        // A different player, or a gap of more than 20 ticks, breaks the sequence.
        boolean sameSequence = player.getUUID().equals(lastDismantler) && now - lastDismantleClick <= 20;
        if (!sameSequence) {
            dismantleClicks = 0;
        }
        lastDismantler = player.getUUID();
        lastDismantleClick = now;
        dismantleClicks++;
        if (dismantleClicks >= 8) {
            // The sequence is cleared before dismantle runs, so no leftover click count can
            // survive it.
            dismantleClicks = 0;
            lastDismantleClick = Long.MIN_VALUE;
            lastDismantler = null;
            FactoryOperations.dismantle(this, player);
        } else {
            setActionStatus(STATUS_DISMANTLE_PROGRESS, dismantleClicks);
        }
        setChanged();
    }

    /**
     * Flips this controller and pushes the same value to every controller of the factory;
     * setProjectionState returns early on equal values, so this controller is not changed twice if
     * it is in the list.
     */
    public void toggleProjection() {
        setProjectionState(!projectionEnabled);
        boolean enabled = projectionEnabled;
        for (FactoryControllerBlockEntity controller : FactoryUpgradeCards.controllers(this)) {
            controller.setProjectionState(enabled);
        }
    }

    public void setProjectionState(boolean enabled) {
        if (projectionEnabled == enabled) {
            return;
        }
        projectionEnabled = enabled;
        setChanged();
        // Only the server sends a block update, which carries ProjectionEnabled to clients through
        // the update tag.
        if (level != null && !level.isClientSide) {
            BlockState state = getBlockState();
            level.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_CLIENTS);
        }
    }

    /** Checks whether any controller of this factory sits on a grid that holds nodes other than factory controllers. */
    public boolean isAeConnected() {
        for (FactoryControllerBlockEntity controller : FactoryUpgradeCards.controllers(this)) {
            if (!controller.mainNode.isReady() || !controller.mainNode.isOnline() || !controller.mainNode.isActive()) {
                continue;
            }
            IGridNode node = controller.mainNode.getNode();
            if (node == null || node.getGrid() == null) {
                continue;
            }
            // If the grid size is larger than the number of controller-owned nodes, some other AE
            // device is attached; for example, a size of 3 with 2 controllers gives true.
            int factoryControllers = 0;
            for (IGridNode candidate : node.getGrid().getNodes()) {
                if (candidate.getOwner() instanceof FactoryControllerBlockEntity) {
                    factoryControllers++;
                }
            }
            if (node.getGrid().size() > factoryControllers) {
                return true;
            }
        }
        return false;
    }

    /**
     * The grid is looked up in this order: the host controller's grid, then this node's grid once
     * ready, then the first ready grid among the factory's controllers.
     */
    public IGrid aeGrid() {
        FactoryControllerBlockEntity formationController = FactoryProcessor.host(this);
        if (formationController != null) {
            return formationController.mainNode.getGrid();
        }
        if (mainNode.isReady() && mainNode.getGrid() != null) {
            return mainNode.getGrid();
        }
        for (FactoryControllerBlockEntity controller : FactoryUpgradeCards.controllers(this)) {
            if (controller.mainNode.isReady() && controller.mainNode.getGrid() != null) {
                return controller.mainNode.getGrid();
            }
        }
        return null;
    }

    public void serverTick() {
        // The machine-time gate runs before the side check and can skip the whole tick.
        if (!MachineTime.enter(this)) {
            return;
        }
        if (level == null || level.isClientSide) {
            return;
        }
        // Orders and structure refresh run before slot migration, and all three run even when the
        // multiplication tick stops the rest of the tick.
        upgradeOrders.tick();
        FactoryStructures.refreshIfDue(this);
        migrateUpgradeSlots();
        if (!multiplicationUpgrade.tick()) {
            return;
        }
        // The decrement runs only while the timer is positive, and the status resets on the tick
        // it reaches zero.
        if (actionStatusTicks > 0 && --actionStatusTicks == 0) {
            setActionStatus(STATUS_IDLE, 0);
        }
        // Clears a pending dismantle sequence once 20 ticks pass with no click, so the menu's
        // click count drops back.
        if (dismantleClicks > 0 && level.getGameTime() - lastDismantleClick > 20) {
            dismantleClicks = 0;
            lastDismantleClick = Long.MIN_VALUE;
            lastDismantler = null;
            setChanged();
        }
        FactoryProcessor processor = processor();
        if (processor != null) {
            processor.tick(this);
            List<GenericStack> display = processor.display(level.registryAccess());
            // A client update is sent only when the display list changes, not on every tick.
            if (!taskDisplay.equals(display)) {
                taskDisplay = display;
                level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
            }
        }
    }

    public StructureCheckClock structureCheck() {
        return structureCheck;
    }

    public void setFormation(FactoryFormation newFormation) {
        // Compared before assignment so that an equal formation sends no update and does not mark
        // the entity changed.
        boolean changed = !Objects.equals(formation, newFormation);
        formation = newFormation;
        if (newFormation != null) {
            processingFormation = newFormation;
        }
        if (level == null || level.isClientSide) {
            return;
        }
        BlockState state = getBlockState();
        // Stops when the block here is no longer the controller, since FORMED exists only on that
        // block.
        if (!state.is(ModBlocks.AE_FACTORY_CONTROLLER.get())) {
            return;
        }
        boolean formed = newFormation != null;
        if (state.getValue(FactoryControllerBlock.FORMED) != formed) {
            // setBlock with UPDATE_CLIENTS already notifies clients, so sendBlockUpdated is needed
            // only when FORMED stays the same but the formation moved.
            level.setBlock(worldPosition, state.setValue(FactoryControllerBlock.FORMED, formed), Block.UPDATE_CLIENTS);
        } else if (changed) {
            level.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_CLIENTS);
        }
        if (changed) {
            setChanged();
        }
    }

    @Override
    public void setOwner(Player player) {
        mainNode.setOwningPlayer(player);
    }

    @Override
    public IManagedGridNode getMainNode() {
        return mainNode;
    }

    public void saveChanges() {
        setChanged();
    }

    @Override
    public void clearRemoved() {
        super.clearRemoved();
        // Node creation waits for the first tick and is skipped if the entity was removed or the
        // node is already ready.
        GridHelper.onFirstTick(this, controller -> {
            if (!controller.isRemoved() && controller.level != null && !controller.mainNode.isReady()) {
                controller.mainNode.create(controller.level, controller.worldPosition);
            }
        });
    }

    @Override
    public void setRemoved() {
        // Removal and chunk unload do the same cleanup: reset the pending crafting calculation,
        // unregister from the factory structures by passing null, then destroy the node.
        upgradeOrders.resetCalculation();
        FactoryStructures.update(this, null);
        mainNode.destroy();
        super.setRemoved();
    }

    @Override
    public void onChunkUnloaded() {
        upgradeOrders.resetCalculation();
        FactoryStructures.update(this, null);
        mainNode.destroy();
        super.onChunkUnloaded();
    }

    @Override
    public int getContainerSize() {
        return UPGRADE_COUNT;
    }

    public boolean upgradeSlotEnabled(int slot) {
        return switch (slot) {
            case 0 -> true;
            // On the upgrade controller, slot 1 is enabled only while MEKANISM_STACK cards are
            // available; on every other controller it is always enabled.
            case 1 -> !isUpgradeController() || FactoryUpgradeCards.available(FactoryUpgradeCards.Kind.MEKANISM_STACK);
            // The creative slot is offered only on the upgrade controller and only while creative
            // cards are available.
            case CREATIVE_SLOT -> isUpgradeController() && FactoryUpgradeCards.creativeAvailable();
            default -> false;
        };
    }

    /**
     * On the upgrade controller, moves an installed multiplication card and an upgrade held in a
     * disabled second slot over to another controller of the same factory.
     */
    private void migrateUpgradeSlots() {
        if (!isUpgradeController()) {
            return;
        }
        boolean multiplicationInstalled = multiplicationUpgrade.installed();
        // Flags a stack left in slot 1 after that slot became disabled.
        boolean legacyMissing = !upgradeSlotEnabled(1) && !items.get(1).isEmpty();
        if (!multiplicationInstalled && !legacyMissing) {
            return;
        }
        // The recipient is the first controller of the factory that is neither this one nor the
        // upgrade controller; if there is none, only the local move into slot 0 can succeed.
        FactoryControllerBlockEntity recipient = FactoryUpgradeCards.controllers(this).stream()
                .filter(controller -> controller != this && !controller.isUpgradeController())
                .findFirst()
                .orElse(null);
        if (recipient != null && multiplicationInstalled) {
            multiplicationUpgrade.moveCardTo(recipient.multiplicationUpgrade());
        }
        if (!legacyMissing) {
            return;
        }
        ItemStack legacy = items.get(1);
        // The stranded stack goes to this controller's slot 0, then to the recipient's slot 0,
        // then to its slot 1; if all are full it stays in slot 1 and is retried next tick.
        if (items.get(0).isEmpty()) {
            items.set(0, legacy);
        } else if (recipient != null && recipient.items.get(0).isEmpty()) {
            recipient.items.set(0, legacy);
            recipient.setChanged();
        } else if (recipient != null && recipient.items.get(1).isEmpty()) {
            recipient.items.set(1, legacy);
            recipient.setChanged();
        } else {
            return;
        }
        items.set(1, ItemStack.EMPTY);
        setChanged();
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        return FactoryUpgradeCards.canAccept(this, slot, stack);
    }

    @Override
    public int getMaxStackSize() {
        return 64;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot < 0 || slot >= UPGRADE_COUNT) {
            return;
        }
        if (!stack.isEmpty()) {
            if (!canPlaceItem(slot, stack)) {
                return;
            }
            // The creative slot holds one item; the other slots are capped at the limit of the
            // card's type.
            stack.limitSize(slot == CREATIVE_SLOT ? 1 : FactoryUpgradeCards.type(stack).limit());
        }
        items.set(slot, stack);
        setChanged();
    }

    @Override
    protected NonNullList<ItemStack> getItems() {
        return items;
    }

    @Override
    protected void setItems(NonNullList<ItemStack> items) {
        this.items = items;
    }

    @Override
    public void clearContent() {
        for (int i = 0; i < UPGRADE_COUNT; i++) {
            items.set(i, ItemStack.EMPTY);
        }
        setChanged();
    }

    @Override
    protected Component getDefaultName() {
        return Component.translatable("block.ae2mm.ae_factory_controller");
    }

    @Override
    protected AbstractContainerMenu createMenu(int id, Inventory inventory) {
        return new FactoryControllerMenu(id, inventory, this);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // Only clients receive FactoryOrigin, so an unformed controller sends no origin and loads
        // with a null formation.
        if (formation != null) {
            tag.putLong("FactoryOrigin", formation.origin().asLong());
            tag.putInt("FactoryRotation", formation.quarterTurns());
        }
        tag.putBoolean("ProjectionEnabled", projectionEnabled);
        ListTag display = new ListTag();
        taskDisplay.forEach(stack -> display.add(GenericStack.writeTag(registries, stack)));
        tag.put("TaskDisplay", display);
        return tag;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        multiplicationUpgrade.save(tag, registries);
        upgradeOrders.save(tag, registries);
        ContainerHelper.saveAllItems(tag, items, registries);
        tag.putBoolean("ProjectionEnabled", projectionEnabled);
        // The processing formation is saved under its own keys, so a controller that is unformed
        // but still processing keeps its engine after a reload.
        if (processingFormation() != null) {
            tag.putLong("ProcessingOrigin", processingFormation().origin().asLong());
            tag.putInt("ProcessingRotation", processingFormation().quarterTurns());
        }
        mainNode.saveToNBT(tag);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        multiplicationUpgrade.load(tag, registries);
        // Upgrade orders load only on the server, or before a level is attached, so client update
        // tags never overwrite them.
        if (level == null || !level.isClientSide) {
            upgradeOrders.load(tag, registries);
        }
        // A fresh list makes any slot missing from the tag load as empty instead of keeping an old
        // stack.
        items = NonNullList.withSize(UPGRADE_COUNT, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, items, registries);
        formation = tag.contains("FactoryOrigin", Tag.TAG_LONG)
                ? new FactoryFormation(BlockPos.of(tag.getLong("FactoryOrigin")), tag.getInt("FactoryRotation"))
                : null;
        projectionEnabled = tag.getBoolean("ProjectionEnabled");
        // Older tags without ProcessingOrigin fall back to the formation that was just loaded.
        processingFormation = tag.contains("ProcessingOrigin", Tag.TAG_LONG)
                ? new FactoryFormation(BlockPos.of(tag.getLong("ProcessingOrigin")), tag.getInt("ProcessingRotation"))
                : formation;
        List<GenericStack> display = new ArrayList<>();
        for (Tag value : tag.getList("TaskDisplay", Tag.TAG_COMPOUND)) {
            GenericStack stack = GenericStack.readTag(registries, (CompoundTag) value);
            // Stacks that GenericStack.readTag cannot read are dropped from the display.
            if (stack != null) {
                display.add(stack);
            }
        }
        taskDisplay = List.copyOf(display);
        mainNode.loadFromNBT(tag);
        // After any load the structure-check clock starts again from its reset state.
        structureCheck.reset();
    }
}
