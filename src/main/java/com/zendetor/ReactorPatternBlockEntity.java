/*
 * Holds up to 36 pattern items in a block entity that is also an AE2 grid node and a pattern
 * container, so the same slots are reachable from its own menu and from the pattern terminal view.
 * Both paths write through setItem, which accepts only the four AE pattern items, caps each slot
 * at one, and calls setChanged, which also invalidates ReactorRecipes. A caller hands in a
 * formation and a set of rejected pattern keys through updateIllegalPatterns, and
 * illegalPatternSlots turns them into a per-slot bitmask for the menu. The grid node is created on
 * the first tick after load and destroyed on removal or chunk unload.
 */
package com.zendetor;

import appeng.api.implementations.blockentities.PatternContainerGroup;
import appeng.api.inventories.InternalInventory;
import appeng.api.networking.GridFlags;
import appeng.api.networking.GridHelper;
import appeng.api.networking.IGrid;
import appeng.api.networking.IManagedGridNode;
import appeng.api.stacks.AEItemKey;
import appeng.core.definitions.AEItems;
import appeng.helpers.patternprovider.PatternContainer;
import appeng.me.helpers.BlockEntityNodeListener;
import appeng.me.helpers.IGridConnectedBlockEntity;

import com.zendetor.reactor.ReactorFormation;
import com.zendetor.reactor.ReactorRecipes;
import com.zendetor.reactor.ReactorStructure;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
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

public final class ReactorPatternBlockEntity extends BaseContainerBlockEntity
        implements IGridConnectedBlockEntity, PatternContainer {
    /**
     * Each slot needs its own bit in the long mask from illegalPatternSlots and in the menu's
     * three 16-bit words, so this count has to stay at or below 48.
     */
    public static final int SLOT_COUNT = 36;

    private NonNullList<ItemStack> items = NonNullList.withSize(SLOT_COUNT, ItemStack.EMPTY);
    /**
     * Stays null until updateIllegalPatterns is first called, and illegalPatternSlots returns 0
     * while it is null.
     */
    private ReactorFormation validationFormation;
    private Set<AEItemKey> illegalPatterns = Set.of();

    public void updateIllegalPatterns(ReactorFormation formation, Set<AEItemKey> patterns) {
        this.validationFormation = formation;
        this.illegalPatterns = patterns;
    }

    /**
     * Bit n is set when slot n holds a pattern whose key is in the stored set; for example,
     * flagged patterns in slots 0 and 3 give 0b1001, which is 9. The result is 0 when nothing was
     * stored, the set is empty, there is no level or the node is inactive.
     */
    public long illegalPatternSlots() {
        if (validationFormation == null
                || illegalPatterns.isEmpty()
                || level == null
                || !mainNode.isActive()) {
            return 0L;
        }
        // The marks only count while some controller at one of the structure's controller offsets,
        // resolved against the stored formation, still reports an equal formation. Positions in
        // unloaded chunks are skipped rather than queried.
        boolean formed = ReactorStructure.definition().controllerOffsets().stream()
                .map(validationFormation::position)
                .filter(level::hasChunkAt)
                .map(level::getBlockEntity)
                .anyMatch(blockEntity -> blockEntity instanceof ReactorControllerBlockEntity controller
                        && validationFormation.equals(controller.formation()));
        if (!formed) return 0L;
        long mask = 0L;
        for (int slot = 0; slot < SLOT_COUNT; slot++) {
            // The empty check runs first, so AEItemKey.of is only called on real stacks.
            if (!getItem(slot).isEmpty() && illegalPatterns.contains(AEItemKey.of(getItem(slot)))) {
                // A long shift is needed because an int shift wraps at 32, so slot 33 would set
                // bit 1.
                mask |= 1L << slot;
            }
        }
        return mask;
    }
    /**
     * The node needs a channel and draws no idle power; "MainNode" is the key used by saveToNBT
     * and loadFromNBT below.
     */
    private final IManagedGridNode mainNode = GridHelper.createManagedNode(this, BlockEntityNodeListener.INSTANCE)
            .setInWorldNode(true)
            .setFlags(GridFlags.REQUIRE_CHANNEL)
            .setTagName("MainNode")
            .setIdlePowerUsage(0)
            .setVisualRepresentation(ModBlocks.AE_REACTORS_PATTERN.get());

    /**
     * Backs the terminal's view of the pattern slots. Reads and writes go straight to this block
     * entity's slots, so both views share one list.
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
            // Terminal inserts are refused while the node is inactive, matching
            // isVisibleInTerminal.
            return isVisibleInTerminal() && canPlaceItem(slot, stack);
        }

        @Override
        public void setItemDirect(int slot, ItemStack stack) {
            // setItem may trim the stack it receives, so a copy keeps the terminal's own stack
            // untouched.
            setItem(slot, stack.copy());
        }

        @Override
        public void sendChangeNotification(int slot) {
            setChanged();
        }
    };

    public ReactorPatternBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.AE_REACTORS_PATTERN.get(), pos, blockState);
    }

    public IManagedGridNode getMainNode() {
        return mainNode;
    }

    public void saveChanges() {
        setChanged();
    }

    /**
     * Every slot write and clear ends here, so the recipe cache is invalidated whenever the
     * patterns change.
     */
    @Override
    public void setChanged() {
        super.setChanged();
        ReactorRecipes.invalidate();
    }

    public IGrid getGrid() {
        return mainNode.getGrid();
    }

    @Override
    public boolean isVisibleInTerminal() {
        return mainNode.isActive();
    }

    @Override
    public InternalInventory getTerminalPatternInventory() {
        return terminalPatterns;
    }

    @Override
    public long getTerminalSortOrder() {
        // Orders the terminal entries by packed block position.
        return worldPosition.asLong();
    }

    @Override
    public PatternContainerGroup getTerminalGroup() {
        return new PatternContainerGroup(AEItemKey.of(ModBlocks.AE_REACTORS_PATTERN.get()), getDisplayName(), List.of());
    }

    @Override
    public void clearRemoved() {
        super.clearRemoved();
        // The callback runs later. It creates the node only if the entity was not removed in the
        // meantime, has a level, and its node is not already ready.
        GridHelper.onFirstTick(this, assembly -> {
            if (!assembly.isRemoved() && assembly.level != null && !assembly.mainNode.isReady()) {
                assembly.mainNode.create(assembly.level, assembly.worldPosition);
            }
        });
    }

    @Override
    public void setRemoved() {
        mainNode.destroy();
        super.setRemoved();
    }

    @Override
    public void onChunkUnloaded() {
        mainNode.destroy();
        super.onChunkUnloaded();
    }

    @Override
    public int getContainerSize() {
        return SLOT_COUNT;
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        // Out-of-range slots are refused before the item type is checked.
        return slot >= 0 && slot < SLOT_COUNT && acceptsPattern(stack);
    }

    public static boolean acceptsPattern(ItemStack stack) {
        // Shared with the menu's pattern slots, so both paths accept the same four item types and
        // reject empty stacks.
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
        // Out-of-range writes are ignored without error.
        if (slot < 0 || slot >= SLOT_COUNT) return;
        // An empty stack always goes through, so clearing works. A non-pattern stack is dropped
        // without changing the slot; for example, setItem(5, stone) leaves slot 5 as it was.
        if (!stack.isEmpty()) {
            if (!canPlaceItem(slot, stack)) return;
            // Trims the passed stack itself, so a stack of 3 patterns is stored as a count of 1.
            stack.limitSize(1);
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
        // The base class empties the list; setChanged then invalidates the recipe cache as well.
        super.clearContent();
        setChanged();
    }

    @Override
    protected Component getDefaultName() {
        return Component.translatable("block.ae2mm.ae_reactors_pattern");
    }

    @Override
    protected AbstractContainerMenu createMenu(int containerId, Inventory inventory) {
        return new ReactorPatternMenu(containerId, inventory, this);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Items and grid node state share one tag.
        ContainerHelper.saveAllItems(tag, items, registries);
        mainNode.saveToNBT(tag);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A fresh list is needed because loadAllItems only fills the slots present in the tag;
        // without it, slots missing from the tag would keep their old stacks.
        items = NonNullList.withSize(SLOT_COUNT, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, items, registries);
        mainNode.loadFromNBT(tag);
    }
}
