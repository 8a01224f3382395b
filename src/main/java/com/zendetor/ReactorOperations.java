/*
 * Builds and tears down a multiblock reactor around a controller on the server. place works out
 * the prospective layout from the controller's facing and counts the empty cells and the items
 * they need. It then takes those items from the AE grid first and the player's inventory second,
 * places the blocks, and rolls back or returns items on any failure. dismantle checks that every
 * cell can be broken and emptied and that the drops fit in the grid plus the player's inventory.
 * It then removes the blocks and sends the drops through the controller's structure-return queue.
 * Both report their outcome through setActionStatus.
 */
package com.zendetor;

import appeng.api.config.Actionable;
import appeng.api.networking.IGrid;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.blockentity.storage.SkyStoneTankBlockEntity;

import com.zendetor.reactor.ReactorFormation;
import com.zendetor.reactor.ReactorStructure;
import com.zendetor.reactor.ReactorStructures;
import com.zendetor.structure.StructureDismantle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class ReactorOperations {

    /**
     * Inventory slots 0–35 (main inventory and hotbar) plus 40, the offhand; armor slots 36–39 are
     * never read or written. playerSlots and restorePlayer pair list index i with PLAYER_SLOTS[i].
     */
    private static final int[] PLAYER_SLOTS = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 40};

    private ReactorOperations() {
    }

    public static void place(ReactorControllerBlockEntity controller, Player player) {
        // A failure here still sets a status: already formed if the controller is formed,
        // otherwise placement failed.
        if (!(controller.getLevel() instanceof ServerLevel level) || !level.mayInteract(player, controller.getBlockPos()) || controller.isFormed()) {
            controller.setActionStatus(controller.isFormed() ? ReactorControllerBlockEntity.STATUS_ALREADY_FORMED
                    : ReactorControllerBlockEntity.STATUS_PLACEMENT_FAILED, 0);
            return;
        }
        // Items left over from an earlier operation are pushed to the player first; if any are
        // still pending, building stops rather than stacking more returns on top of them.
        controller.flushStructureReturns(player);
        if (!controller.structureReturns().isEmpty()) {
            controller.setActionStatus(ReactorControllerBlockEntity.STATUS_RETURN_FULL, 0);
            return;
        }
        Direction facing = controller.getBlockState().getValue(ReactorComponentBlock.FACING);
        // The layout comes from the controller's position and facing, so the same definition
        // rotates with the block; formation.quarterTurns() later rotates each placed state to
        // match.
        ReactorFormation formation = ReactorStructures.prospective(ReactorStructures.view(level), facing, controller.getBlockPos());
        List<MissingCell> missing = new ArrayList<>();
        Map<ResourceLocation, Integer> required = new LinkedHashMap<>();
        int blocked = 0;
        for (ReactorStructure.Cell cell : ReactorStructure.definition().cells()) {
            BlockPos pos = formation.position(cell.offset());
            // Cells the player may not build at, or that are out of height or unloaded, count as
            // conflicts instead of aborting at once, so the status can report how many there are.
            if (level.isOutsideBuildHeight(pos) || !level.hasChunkAt(pos) || !level.mayInteract(player, pos)
                    || !player.mayUseItemAt(pos, Direction.UP, player.getMainHandItem())) {
                blocked++;
                continue;
            }
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock());
            if (cell.block().equals(id)) {
                continue;
            }
            // Any non-air block that is not the expected one is also a conflict; place never
            // replaces existing blocks.
            if (!level.getBlockState(pos).isAir()) {
                blocked++;
                continue;
            }
            Block block = BuiltInRegistries.BLOCK.get(cell.block());
            // A cell whose block id resolves to air or has no item form cannot be paid for with
            // items, so the whole build fails.
            if (block == Blocks.AIR || block.asItem() == Items.AIR) {
                controller.setActionStatus(ReactorControllerBlockEntity.STATUS_PLACEMENT_FAILED, 0);
                return;
            }
            BlockState state = ReactorStructure.definition().state(cell, formation.quarterTurns());
            missing.add(new MissingCell(pos, state));
            // Counts are summed per block id, because several cells may need the same block;
            // itemCount gives how many items one placed state costs.
            required.merge(cell.block(), ReactorStructure.itemCount(state), Integer::sum);
        }
        if (blocked > 0) {
            controller.setActionStatus(ReactorControllerBlockEntity.STATUS_CONFLICT, blocked);
            return;
        }
        if (missing.isEmpty()) {
            ReactorStructures.refresh(controller);
            controller.setActionStatus(ReactorControllerBlockEntity.STATUS_PLACED, 0);
            return;
        }
        // Creative players place directly, with no AE or inventory extraction.
        if (player.getAbilities().instabuild) {
            if (!placeMissing(level, missing)) {
                controller.setActionStatus(ReactorControllerBlockEntity.STATUS_PLACEMENT_FAILED, 0);
                return;
            }
            refreshReactor(level, controller, formation);
            controller.setActionStatus(ReactorControllerBlockEntity.STATUS_PLACED, 0);
            return;
        }
        IGrid grid = controller.aeGrid();
        IActionSource source = IActionSource.ofPlayer(player);
        Map<AEItemKey, Long> extractFromAe = new LinkedHashMap<>();
        Map<AEItemKey, Long> extractFromPlayer = new LinkedHashMap<>();
        // Snapshot of the player's slots before anything is taken, used by restorePlayer to undo
        // inventory removals if a later step fails.
        List<ItemStack> playerBefore = playerSlots(player);
        long totalMissing = 0;
        long totalShortfall = 0;
        MutableComponent shortfallText = Component.empty();
        for (Map.Entry<ResourceLocation, Integer> entry : required.entrySet()) {
            Block block = BuiltInRegistries.BLOCK.get(entry.getKey());
            ItemStack sample = new ItemStack(block);
            long need = entry.getValue();
            totalMissing += need;
            // Only a simulated extraction, so nothing leaves the grid until every material is
            // known to be available. The result is clamped to 0..need.
            long aeCount = grid == null ? 0 : grid.getStorageService().getInventory().extract(AEItemKey.of(sample), need, Actionable.SIMULATE, source);
            aeCount = Math.min(need, Math.max(0, aeCount));
            if (aeCount > 0) {
                extractFromAe.put(AEItemKey.of(sample), aeCount);
            }
            // The player pays whatever the grid lacks. Example: need 10, grid has 6, player holds
            // 3, so playerNeed is 4 and the shortfall is 1, shown as "name ×1".
            long playerNeed = need - aeCount;
            long playerCount = countInPlayer(player, sample);
            if (playerNeed > playerCount) {
                if (totalShortfall > 0) {
                    shortfallText.append(Component.translatable("gui.ae2mm.factory.upgrades.material_separator"));
                }
                long shortfall = playerNeed - playerCount;
                totalShortfall += shortfall;
                shortfallText.append(sample.getHoverName()).append(" ×" + shortfall);
            }
            if (playerNeed > 0) {
                extractFromPlayer.put(AEItemKey.of(sample), playerNeed);
            }
        }
        // The status carries the total shortfall across all blocks, and the chat message lists
        // each short block.
        if (totalShortfall > 0) {
            controller.setActionStatus(ReactorControllerBlockEntity.STATUS_MATERIALS, safeInt(totalShortfall));
            player.displayClientMessage(Component.translatable("gui.ae2mm.factory.build_missing_materials", shortfallText).withStyle(ChatFormatting.RED), false);
            return;
        }
        Map<AEItemKey, Long> aeExtracted = new LinkedHashMap<>();
        if (grid != null) {
            for (Map.Entry<AEItemKey, Long> entry : extractFromAe.entrySet()) {
                // Real extraction. If the grid hands over less than the simulation promised,
                // whatever was pulled so far is queued as returns and flushed to the player. The
                // status then reports the full amount the build needed.
                long actual = grid.getStorageService().getInventory().extract(entry.getKey(), entry.getValue(), Actionable.MODULATE, source);
                if (actual > 0) {
                    aeExtracted.put(entry.getKey(), actual);
                }
                if (actual != entry.getValue()) {
                    controller.retainStructureReturns(aeExtracted);
                    controller.flushStructureReturns(player);
                    controller.setActionStatus(ReactorControllerBlockEntity.STATUS_MATERIALS, safeInt(totalMissing));
                    return;
                }
                aeExtracted.put(entry.getKey(), actual);
            }
        }
        // Player items are taken only after all grid extraction succeeded; if any count falls
        // short, the snapshot is restored and grid items go back through the return queue.
        for (Map.Entry<AEItemKey, Long> entry : extractFromPlayer.entrySet()) {
            int taken = takeFromPlayer(player, entry.getKey().getReadOnlyStack(), safeInt(entry.getValue()));
            if (taken != safeInt(entry.getValue())) {
                restorePlayer(player, playerBefore);
                controller.retainStructureReturns(aeExtracted);
                controller.flushStructureReturns(player);
                controller.setActionStatus(ReactorControllerBlockEntity.STATUS_PLACEMENT_FAILED, 0);
                return;
            }
        }
        // If placement fails after materials were taken, the same undo runs: player slots revert
        // to the snapshot and grid items are returned.
        if (!placeMissing(level, missing)) {
            restorePlayer(player, playerBefore);
            controller.retainStructureReturns(aeExtracted);
            controller.flushStructureReturns(player);
            controller.setActionStatus(ReactorControllerBlockEntity.STATUS_PLACEMENT_FAILED, 0);
            return;
        }
        refreshReactor(level, controller, formation);
        controller.setActionStatus(ReactorControllerBlockEntity.STATUS_PLACED, 0);
    }

    /**
     * Final step shared by the creative and survival paths once all missing blocks are in place.
     */
    private static void refreshReactor(ServerLevel level, ReactorControllerBlockEntity controller, ReactorFormation formation) {
        ReactorStructures.refresh(controller);
    }

    public static void dismantle(ReactorControllerBlockEntity controller, Player player) {
        // Pending returns are flushed before any check, so earlier leftovers reach the player even
        // when dismantling is refused.
        controller.flushStructureReturns(player);
        if (!(controller.getLevel() instanceof ServerLevel level) || !controller.isFormed()) {
            controller.setActionStatus(ReactorControllerBlockEntity.STATUS_NOT_FORMED, 0);
            return;
        }
        ReactorFormation formation = controller.formation();
        if (formation == null) {
            return;
        }
        // The live world must still match the recorded formation; otherwise nothing is broken and
        // the status says not formed.
        if (!ReactorStructure.definition().matches(ReactorStructures.view(level), formation)) {
            controller.setActionStatus(ReactorControllerBlockEntity.STATUS_NOT_FORMED, 0);
            return;
        }
        List<ItemStack> drops = new ArrayList<>();
        Map<BlockPos, List<ItemStack>> dropsByPosition = new LinkedHashMap<>();
        List<BlockPos> positions = new ArrayList<>();
        for (ReactorStructure.Cell cell : ReactorStructure.definition().cells()) {
            BlockPos pos = formation.position(cell.offset());
            // Controller cells are skipped, so the controller block itself is never broken or
            // counted as a drop.
            if (cell.block().equals(ReactorStructure.CONTROLLER)) {
                continue;
            }
            // Any single cell the player may not edit aborts the whole dismantle before any block
            // is touched.
            if (!level.hasChunkAt(pos) || !level.mayInteract(player, pos) || !player.mayUseItemAt(pos, Direction.UP, player.getMainHandItem())) {
                controller.setActionStatus(9, 0);
                return;
            }
            BlockState state = level.getBlockState(pos);
            BlockEntity blockEntity = level.getBlockEntity(pos);
            // Tanks holding fluid and non-pattern containers holding items block the dismantle,
            // because their contents would not be part of the collected drops.
            if (blockEntity instanceof SkyStoneTankBlockEntity tank && !tank.getTank().getFluid().isEmpty()) {
                controller.setActionStatus(ReactorControllerBlockEntity.STATUS_TANK_NOT_EMPTY, 0);
                return;
            }
            if (blockEntity instanceof Container container && !(container instanceof ReactorPatternBlockEntity) && !container.isEmpty()) {
                controller.setActionStatus(ReactorControllerBlockEntity.STATUS_CONTAINER_NOT_EMPTY, 0);
                return;
            }
            List<ItemStack> cellDrops = new ArrayList<>();
            // Pattern block inventories are copied into the drops, so their contents come back
            // together with the block.
            if (blockEntity instanceof ReactorPatternBlockEntity pattern) {
                for (int slot = 0; slot < pattern.getContainerSize(); slot++) {
                    ItemStack stack = pattern.getItem(slot).copy();
                    if (!stack.isEmpty()) {
                        cellDrops.add(stack);
                    }
                }
            }
            List<ItemStack> blockDrops = Block.getDrops(state, level, pos, blockEntity, player, player.getMainHandItem());
            // If the loot table yields nothing, the block's own item is used, with the count from
            // itemCount, so every removed cell gives something back.
            if (blockDrops.isEmpty()) {
                Item item = state.getBlock().asItem();
                if (item != Items.AIR) {
                    blockDrops = List.of(new ItemStack(item, ReactorStructure.itemCount(state)));
                }
            }
            cellDrops.addAll(blockDrops);
            drops.addAll(cellDrops);
            // Drops are kept per position so the removal callback can queue exactly the items of
            // each block actually removed.
            dropsByPosition.put(pos, cellDrops);
            positions.add(pos);
        }
        IGrid grid = controller.aeGrid();
        IActionSource source = IActionSource.ofPlayer(player);
        Map<AEItemKey, Long> remaining = new LinkedHashMap<>(countByKey(drops));
        if (grid != null) {
            // Iterates a copy so remaining can be edited in the loop. Each item is simulated into
            // the grid and only the part the grid cannot take is left for the player.
            for (Map.Entry<AEItemKey, Long> entry : new LinkedHashMap<>(remaining).entrySet()) {
                long accepted = grid.getStorageService().getInventory().insert(entry.getKey(), entry.getValue(), Actionable.SIMULATE, source);
                accepted = Math.min(entry.getValue(), Math.max(0, accepted));
                if (accepted >= entry.getValue()) {
                    remaining.remove(entry.getKey());
                } else {
                    remaining.put(entry.getKey(), entry.getValue() - accepted);
                }
            }
        }
        // The leftover must fit in the player's slots (checked on copies); otherwise nothing is
        // removed and the status carries the number of drop stacks.
        if (!canFitInPlayer(player, remaining)) {
            controller.setActionStatus(ReactorControllerBlockEntity.STATUS_RETURN_FULL, drops.size());
            return;
        }
        // The callbacks queue each removed position's drops and any extra stacks as structure
        // returns. removed is true only if every listed position was removed.
        boolean removed = StructureDismantle.remove(
                level,
                positions,
                List.of(),
                blockEntity -> blockEntity instanceof ReactorPatternBlockEntity,
                pos -> controller.retainStructureReturns(countByKey(dropsByPosition.get(pos))),
                stack -> controller.retainStructureReturns(Map.of(AEItemKey.of(stack), Long.valueOf(stack.getCount())))
        ) == positions.size();
        controller.flushStructureReturns(player);
        // Every linked controller is refreshed so each sees the formation is gone, as is the
        // controller at the second controller offset if present.
        for (ReactorControllerBlockEntity member : ReactorUpgradeCards.controllers(controller)) {
            ReactorStructures.refresh(member);
        }
        if (level.getBlockEntity(formation.position(ReactorStructure.definition().controllerOffsets().get(1))) instanceof ReactorControllerBlockEntity other) {
            ReactorStructures.refresh(other);
        }
        // A partial removal reports status 9 with a count of 0.
        controller.setActionStatus(removed ? ReactorControllerBlockEntity.STATUS_DISMANTLED : 9,
                removed ? positions.size() : 0);
    }

    /**
     * Sums every stack in the tracked slots that has the same item and components as the sample.
     */
    private static long countInPlayer(Player player, ItemStack sample) {
        long count = 0;
        Inventory inventory = player.getInventory();
        for (int slot : PLAYER_SLOTS) {
            ItemStack stack = inventory.getItem(slot);
            if (ItemStack.isSameItemSameComponents(stack, sample)) {
                count += stack.getCount();
            }
        }
        return count;
    }

    /**
     * Takes from slots in PLAYER_SLOTS order until amount is met. Example: amount 10 with 4 in
     * slot 0 and 64 in slot 5 takes 4 then 6 and returns 10. A return below amount means the
     * player lacked items.
     */
    private static int takeFromPlayer(Player player, ItemStack sample, int amount) {
        Inventory inventory = player.getInventory();
        int remaining = amount;
        for (int slot : PLAYER_SLOTS) {
            ItemStack stack = inventory.getItem(slot);
            if (remaining <= 0) {
                break;
            }
            if (ItemStack.isSameItemSameComponents(stack, sample)) {
                int removed = Math.min(remaining, stack.getCount());
                stack.shrink(removed);
                if (stack.isEmpty()) {
                    inventory.setItem(slot, ItemStack.EMPTY);
                }
                remaining -= removed;
            }
        }
        inventory.setChanged();
        return amount - remaining;
    }

    /**
     * Works on one set of slot copies for all entries, so later items see the space already used
     * by earlier ones; the real inventory is never changed.
     */
    private static boolean canFitInPlayer(Player player, Map<AEItemKey, Long> items) {
        List<ItemStack> slots = playerSlots(player);
        for (Map.Entry<AEItemKey, Long> entry : items.entrySet()) {
            long amount = entry.getValue();
            if (amount > 0 && !insertInto(slots, entry.getKey().getReadOnlyStack(), amount)) {
                return false;
            }
        }
        return true;
    }

    private static List<ItemStack> playerSlots(Player player) {
        List<ItemStack> slots = new ArrayList<>(PLAYER_SLOTS.length);
        for (int slot : PLAYER_SLOTS) {
            slots.add(player.getInventory().getItem(slot).copy());
        }
        return slots;
    }

    /**
     * Writes every tracked slot from the snapshot, replacing both removed and added items.
     */
    private static void restorePlayer(Player player, List<ItemStack> snapshot) {
        for (int i = 0; i < snapshot.size(); i++) {
            player.getInventory().setItem(PLAYER_SLOTS[i], snapshot.get(i).copy());
        }
        player.getInventory().setChanged();
    }

    private static boolean insertInto(List<ItemStack> slots, ItemStack sample, long amount) {
        return insertAmount(slots, sample, amount) == amount;
    }

    /**
     * Returns items to the player by filling copies and writing them back only if something fit. A
     * partial fit is written too, and the count inserted tells the caller how much remains.
     */
    static long insertReturn(Player player, AEItemKey item, long amount) {
        if (amount <= 0) {
            return 0;
        }
        List<ItemStack> slots = playerSlots(player);
        long inserted = insertAmount(slots, item.getReadOnlyStack(), amount);
        if (inserted > 0) {
            restorePlayer(player, slots);
        }
        return inserted;
    }

    private static long insertAmount(List<ItemStack> slots, ItemStack sample, long amount) {
        long remaining = amount;
        // First pass tops up matching stacks, second pass fills empty slots.
        for (int pass = 0; pass < 2 && remaining > 0; pass++) {
            for (int i = 0; i < slots.size() && remaining > 0; i++) {
                ItemStack stack = slots.get(i);
                boolean match = pass == 0 && !stack.isEmpty() && ItemStack.isSameItemSameComponents(stack, sample);
                boolean empty = pass == 1 && stack.isEmpty();
                if (!match && !empty) {
                    continue;
                }
                // Slots are capped at 64 even for items with a larger max stack size. Example: max
                // 16, a matching slot holding 10, and amount 20: pass 0 adds 6, then pass 1 puts
                // 14 in the first empty slot.
                int max = Math.min(sample.getMaxStackSize(), 64);
                int current = stack.isEmpty() ? 0 : stack.getCount();
                // The gap is clamped at 0, so a slot already above the cap gets nothing.
                int fill = (int) Math.min(remaining, Math.max(0, max - current));
                if (fill > 0) {
                    slots.set(i, sample.copyWithCount(current + fill));
                    remaining -= fill;
                }
            }
        }
        return amount - remaining;
    }

    /**
     * Empty stacks are skipped, and stacks with the same item and components merge into one count.
     */
    private static Map<AEItemKey, Long> countByKey(List<ItemStack> stacks) {
        Map<AEItemKey, Long> counts = new LinkedHashMap<>();
        for (ItemStack stack : stacks) {
            if (stack.isEmpty()) {
                continue;
            }
            counts.merge(AEItemKey.of(stack), (long) stack.getCount(), Long::sum);
        }
        return counts;
    }

    /**
     * Three phases: set every block, verify each one is present and can survive, then notify
     * neighbors. Neighbors are updated only once the whole structure is known to stand, and any
     * failure removes all blocks placed so far.
     */
    private static boolean placeMissing(ServerLevel level, List<MissingCell> missing) {
        List<BlockPos> placed = new ArrayList<>();
        for (MissingCell cell : missing) {
            // These flags send the change to clients without neighbor updates; the updates come in
            // the last loop.
            if (!level.setBlock(cell.pos(), cell.state(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE)) {
                rollbackPlacement(level, placed);
                return false;
            }
            placed.add(cell.pos());
        }
        for (MissingCell cell : missing) {
            if (!level.getBlockState(cell.pos()).is(cell.state().getBlock()) || !cell.state().canSurvive(level, cell.pos())) {
                rollbackPlacement(level, placed);
                return false;
            }
        }
        for (MissingCell cell : missing) {
            level.updateNeighborsAt(cell.pos(), cell.state().getBlock());
        }
        return true;
    }

    /**
     * Sets each recorded position back to air with the same flags used for placement.
     */
    private static void rollbackPlacement(ServerLevel level, List<BlockPos> positions) {
        for (BlockPos pos : positions) {
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        }
    }

    /**
     * Clamps into 0..Integer.MAX_VALUE for status values: -5 becomes 0 and 3,000,000,000 becomes
     * 2147483647.
     */
    private static int safeInt(long value) {
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0, value));
    }

    /**
     * A cell still to be built: its world position and the state already rotated for the
     * formation.
     */
    private record MissingCell(BlockPos pos, BlockState state) {
    }
}
