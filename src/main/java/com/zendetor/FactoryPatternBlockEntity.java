/*
 * Keeps 36 single-item AE2 pattern slots and joins an AE2 grid only while its multiblock structure
 * is formed. setStructureFormed opens or closes the managed node's sides, drops existing
 * connections when unformed, and gates the grid accessors and terminal visibility. Every content
 * change ends in setChanged, which also calls FactoryRecipes.invalidate. Pattern terminals reach
 * the same slots through an InternalInventory view, and the menu reads a per-slot bitmask built
 * from the key set given to updateIllegalPatterns. Loading resets the entity to unformed with no
 * sides exposed until setStructureFormed(true) is called again.
 */
package com.zendetor;

import appeng.api.implementations.blockentities.PatternContainerGroup;
import appeng.api.inventories.InternalInventory;
import appeng.api.networking.GridFlags;
import appeng.api.networking.GridHelper;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IManagedGridNode;
import appeng.api.stacks.AEItemKey;
import appeng.core.definitions.AEItems;
import appeng.helpers.patternprovider.PatternContainer;
import appeng.me.helpers.BlockEntityNodeListener;
import appeng.me.helpers.IGridConnectedBlockEntity;

import com.zendetor.factory.FactoryRecipes;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class FactoryPatternBlockEntity
        extends BaseContainerBlockEntity
        implements IGridConnectedBlockEntity, PatternContainer {
    /**
     * Shared with the menu as 36, which keeps every slot bit inside the 64-bit mask built by
     * illegalPatternSlots.
     */
    public static final int SLOT_COUNT = FactoryPatternMenu.PATTERN_SLOT_COUNT;

    private boolean structureFormed;
    private NonNullList<ItemStack> items =
            NonNullList.withSize(SLOT_COUNT, ItemStack.EMPTY);

    /**
     * The node starts with no exposed sides; setStructureFormed opens all six when formed, and
     * loadAdditional closes them again. It needs a channel and draws no idle power.
     */
    private final IManagedGridNode mainNode = GridHelper.createManagedNode(
                    this,
                    BlockEntityNodeListener.INSTANCE)
            .setInWorldNode(true)
            .setExposedOnSides(Set.of())
            .setFlags(GridFlags.REQUIRE_CHANNEL)
            .setTagName("MainNode")
            .setIdlePowerUsage(0.0d)
            .setVisualRepresentation(ModBlocks.AE_FACTORY_PATTERN.get());

    /**
     * Terminal-facing view of the same item list. Writes go through setItem, so the pattern-type
     * and one-item rules still hold, and isItemValid refuses inserts while the entity is not
     * visible in a terminal.
     */
    private final InternalInventory terminalPatterns = new InternalInventory() {
        @Override
        public int size() {
            return SLOT_COUNT;
        }

        @Override
        public int getSlotLimit(int slot) {
            return 1;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            return getItem(slot);
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return isVisibleInTerminal() && canPlaceItem(slot, stack);
        }

        @Override
        public void setItemDirect(int slot, ItemStack stack) {
            // Stores a copy so later changes to the caller's stack do not alter the slot.
            setItem(slot, stack.copy());
        }

        @Override
        public void sendChangeNotification(int slot) {
            setChanged();
        }
    };

    public FactoryPatternBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.AE_FACTORY_PATTERN.get(), pos, state);
    }

    @Override
    public IManagedGridNode getMainNode() {
        return this.mainNode;
    }

    @Override
    public void saveChanges() {
        setChanged();
    }

    /**
     * Every content change, including saveChanges from the grid side, also calls
     * FactoryRecipes.invalidate.
     */
    @Override
    public void setChanged() {
        super.setChanged();
        FactoryRecipes.invalidate();
    }

    public boolean isStructureFormed() {
        return this.structureFormed;
    }

    /**
     * Replaced as a whole on each update, never merged, and reset to empty when the structure
     * unforms or the entity loads.
     */
    private java.util.Set<appeng.api.stacks.AEItemKey> illegalPatterns = java.util.Set.of();

    public void updateIllegalPatterns(java.util.Set<appeng.api.stacks.AEItemKey> patterns) {
        this.illegalPatterns = patterns;
    }

    // One bit per slot, matching the menu's three 16-bit synced words.
    public long illegalPatternSlots() {
        // Returns 0 without scanning when unformed or when nothing is flagged. Example: flagged
        // patterns in slots 0 and 17 give 1 | 1 << 17 = 0x20001.
        if (!structureFormed || this.illegalPatterns.isEmpty()) {
            return 0L;
        }
        long marked = 0L;
        for (int slot = 0; slot < SLOT_COUNT; slot++) {
            ItemStack stack = getItem(slot);
            if (!stack.isEmpty()
                    && this.illegalPatterns.contains(appeng.api.stacks.AEItemKey.of(stack))) {
                marked |= 1L << slot;
            }
        }
        return marked;
    }

    /**
     * Returns early when the state is unchanged, so repeated calls do not invalidate capabilities
     * or recipes again. Otherwise it updates the flag, clears the illegal set on unforming,
     * invalidates capabilities on the server only, changes exposure, cuts connections when
     * unforming, and then notifies FactoryRecipes.
     */
    public void setStructureFormed(boolean formed) {
        if (this.structureFormed == formed) {
            return;
        }
        this.structureFormed = formed;
        if (!formed) {
            this.illegalPatterns = java.util.Set.of();
        }
        if (this.level != null && !this.level.isClientSide) {
            this.level.invalidateCapabilities(this.worldPosition);
        }
        this.mainNode.setExposedOnSides(formed ? EnumSet.allOf(Direction.class) : Set.of());
        if (!formed && this.mainNode.getNode() != null) {
            // Iterates a snapshot so destroying each connection does not change the collection
            // being walked.
            for (var connection : java.util.List.copyOf(this.mainNode.getNode().getConnections())) {
                connection.destroy();
            }
        }
        FactoryRecipes.invalidate();
    }

    /**
     * The grid accessors return null while unformed, so callers must handle null.
     */
    public IGridNode getGridNode() {
        return this.structureFormed ? this.mainNode.getNode() : null;
    }

    @Override
    public IGridNode getGridNode(Direction side) {
        return this.structureFormed ? IGridConnectedBlockEntity.super.getGridNode(side) : null;
    }

    @Override
    public IGridNode getActionableNode() {
        return getGridNode();
    }

    public IGrid getGrid() {
        return this.structureFormed ? this.mainNode.getGrid() : null;
    }

    @Override
    public boolean isVisibleInTerminal() {
        return this.structureFormed && this.mainNode.isActive();
    }

    @Override
    public InternalInventory getTerminalPatternInventory() {
        return this.terminalPatterns;
    }

    @Override
    public long getTerminalSortOrder() {
        return this.worldPosition.asLong();
    }

    @Override
    public PatternContainerGroup getTerminalGroup() {
        return new PatternContainerGroup(
                AEItemKey.of(ModBlocks.AE_FACTORY_PATTERN.get()),
                getDisplayName(),
                List.of());
    }

    @Override
    public void clearRemoved() {
        super.clearRemoved();
        // Node creation waits for the first tick, when a level is set. The guard skips entities
        // removed in the meantime and nodes that are already created.
        GridHelper.onFirstTick(this, pattern -> {
            if (!pattern.isRemoved() && pattern.level != null && !pattern.mainNode.isReady()) {
                pattern.mainNode.create(pattern.level, pattern.worldPosition);
            }
        });
    }

    @Override
    public void setRemoved() {
        // Destroying the node on removal and on chunk unload keeps the grid from holding a node
        // for a block that is gone.
        this.mainNode.destroy();
        super.setRemoved();
    }

    @Override
    public void onChunkUnloaded() {
        this.mainNode.destroy();
        super.onChunkUnloaded();
    }

    @Override
    public int getContainerSize() {
        return SLOT_COUNT;
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        return slot >= 0 && slot < SLOT_COUNT && acceptsPattern(stack);
    }

    /**
     * Accepts only the four AE2 pattern item types. Empty stacks are rejected, so canPlaceItem is
     * false for them too.
     */
    public static boolean acceptsPattern(ItemStack stack) {
        return !stack.isEmpty()
                && (stack.is(AEItems.CRAFTING_PATTERN.asItem())
                        || stack.is(AEItems.PROCESSING_PATTERN.asItem())
                        || stack.is(AEItems.SMITHING_TABLE_PATTERN.asItem())
                        || stack.is(AEItems.STONECUTTING_PATTERN.asItem()));
    }

    @Override
    public int getMaxStackSize() {
        return 1;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        // Out-of-range slots and stacks that are not patterns are ignored without an error. An
        // empty stack clears the slot. An accepted stack is cut to one item in place, which also
        // changes the caller's stack.
        if (slot < 0 || slot >= SLOT_COUNT) {
            return;
        }
        if (!stack.isEmpty()) {
            if (!canPlaceItem(slot, stack)) {
                return;
            }
            stack.limitSize(1);
        }
        this.items.set(slot, stack);
        setChanged();
    }

    @Override
    protected NonNullList<ItemStack> getItems() {
        return this.items;
    }

    @Override
    protected void setItems(NonNullList<ItemStack> items) {
        this.items = items;
    }

    @Override
    public void clearContent() {
        // Calls setChanged afterwards so FactoryRecipes is notified after a full clear.
        super.clearContent();
        setChanged();
    }

    @Override
    protected Component getDefaultName() {
        return Component.translatable("block.ae2mm.ae_factory_pattern");
    }

    @Override
    protected AbstractContainerMenu createMenu(int containerId, Inventory inventory) {
        return new FactoryPatternMenu(containerId, inventory, this);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // Only items and node state are written. The formed flag and the illegal set are not
        // stored, and both are reset on load.
        super.saveAdditional(tag, registries);
        ContainerHelper.saveAllItems(tag, this.items, registries);
        this.mainNode.saveToNBT(tag);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A fresh list means slots missing from the tag end up empty instead of keeping their
        // earlier contents.
        this.items = NonNullList.withSize(SLOT_COUNT, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, this.items, registries);
        this.mainNode.loadFromNBT(tag);
        this.structureFormed = false;
        this.illegalPatterns = java.util.Set.of();
        this.mainNode.setExposedOnSides(Set.of());
    }
}
