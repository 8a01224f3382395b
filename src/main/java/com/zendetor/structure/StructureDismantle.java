package com.zendetor.structure;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Scoped helper for structural disassembly.
 *
 * <p>While a removal is running, items dropped in its level are handed to the removal's collector.
 * The scope is thread-local and restores any enclosing scope when it ends.</p>
 */
public final class StructureDismantle {
    private record Scope(ServerLevel level, Consumer<ItemStack> collect) {}

    private static final ThreadLocal<Scope> ACTIVE = new ThreadLocal<>();

    private StructureDismantle() {}

    /**
     * Captures a copy of the stack while a removal scope for this level is active.
     *
     * @return Whether the stack was captured. Empty stacks are never captured.
     */
    public static boolean capture(Level level, ItemStack stack) {
        var scope = ACTIVE.get();
        // Only drops in the scope's own level are taken, compared by identity. A copy is stored so
        // later changes to the source stack do not affect it.
        if (scope == null || scope.level != level || stack.isEmpty()) return false;
        scope.collect.accept(stack.copy());
        return true;
    }

    /** Captures the item of an item entity. */
    public static boolean capture(ServerLevel level, Entity entity) {
        return entity instanceof ItemEntity item && capture(level, item.getItem());
    }

    /**
     * Removes the blocks in order, stopping at the first block that cannot be removed.
     *
     * <p>Accepted inventories are emptied before their block is removed; if the block stays, their
     * contents are put back. Neighbours are notified only after all removals.</p>
     *
     * @return The number of removed blocks.
     */
    public static int remove(
            ServerLevel level,
            List<BlockPos> blocks,
            List<BlockPos> generatedBlock,
            Predicate<BlockEntity> ownedInventory,
            Consumer<BlockPos> configuredRecovery,
            Consumer<ItemStack> onDrop) {
        // The enclosing scope is saved so that nested removals restore it in the finally block.
        var previous = ACTIVE.get();
        ACTIVE.set(new Scope(level, onDrop));
        try {
            var removed = new ArrayList<BlockPos>();
            for (var pos : blocks) {
                var entity = level.getBlockEntity(pos);
                // An inventory is emptied here only if the predicate accepts it and it is a
                // Container. Otherwise its block is removed as it stands.
                var inventory = ownedInventory.test(entity) && entity instanceof Container container ?
                        container : null;
                // Copies of each slot are kept so the contents can be put back slot by slot.
                var audited = new ArrayList<ItemStack>();
                if (inventory != null) {
                    for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
                        audited.add(inventory.getItem(slot).copy());
                    }
                    inventory.clearContent();
                }
                // Neighbour updates are left out here. They are sent in bulk after the loop.
                level.setBlock(pos, Blocks.AIR.defaultBlockState(),
                        Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                // The block did not become air. Its inventory is refilled and removal stops, so
                // later blocks in the list stay untouched.
                if (!level.getBlockState(pos).isAir()) {
                    if (inventory != null) {
                        for (int slot = 0; slot < audited.size(); slot++) {
                            inventory.setItem(slot, audited.get(slot));
                        }
                    }
                    break;
                }
                removed.add(pos);
                // Recovery runs only for blocks that were actually removed, in list order.
                configuredRecovery.accept(pos);
            }
            for (var pos : removed) notifyRemoval(level, pos);
            // Generated positions are notified only if they are now air. They never count toward
            // the returned number.
            for (var pos : generatedBlock) {
                if (level.getBlockState(pos).isAir()) notifyRemoval(level, pos);
            }
            return removed.size();
        } finally {
            // With no enclosing scope the thread-local entry is cleared, not set to null.
            if (previous == null) ACTIVE.remove();
            else ACTIVE.set(previous);
        }
    }

    /**
     * Shape updates come first, then block updates, as if air had just been placed.
     */
    private static void notifyRemoval(ServerLevel level, BlockPos pos) {
        var air = Blocks.AIR.defaultBlockState();
        air.updateNeighbourShapes(level, pos, Block.UPDATE_CLIENTS);
        level.updateNeighborsAt(pos, Blocks.AIR);
    }
}
