/*
 * Builds, upgrades and dismantles a multiblock factory around a controller block entity, on the
 * server only. place and installUpgrades work out which cells are missing, fund their block items
 * from the AE network and the player's inventory (creative players pay nothing), and place them
 * through placeMissing, which puts every placed block back to air unless placement and validation
 * both succeed. placeFunded wraps that placement so that a failure refunds whatever was withdrawn.
 * dismantle predicts the drops of every removable position, checks that the network and the player
 * can hold them, and removes the blocks through StructureDismantle. Leftovers go to the network
 * first, then to the player, then to the multiplication upgrade. Inventory checks are simulated on
 * copied slot lists whose indices map through PLAYER_SLOTS.
 */
package com.zendetor;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.storage.MEStorage;

import com.zendetor.factory.FactoryFormation;
import com.zendetor.factory.FactoryRecipes;
import com.zendetor.factory.FactoryStructure;
import com.zendetor.factory.FactoryStructures;
import com.zendetor.factory.FactoryUpgrades;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class FactoryOperations {
    private FactoryOperations() {
    }

    /**
     * Returns false without changing anything unless all of these hold: the level is a server
     * level, the controller is an upgrade controller, the player may interact at the controller
     * and at every plan position, the structure still matches, a plan exists, and the materials
     * are fully funded. mask is a bit set of the requested upgrades.
     */
    public static boolean installUpgrades(FactoryControllerBlockEntity controller, Player player, int mask) {
        if (!(controller.getLevel() instanceof ServerLevel level)
                || !controller.isUpgradeController() || !level.mayInteract(player, controller.getBlockPos())) {
            return false;
        }
        var formation = controller.formation();
        var definition = FactoryStructure.definition();
        var view = FactoryStructures.view(level);
        if (!definition.matches(view, formation)) {
            return false;
        }
        // A null plan means that nothing can be planned for this mask, and it is treated as
        // failure.
        var plan = FactoryUpgrades.plan(view, formation, mask);
        // Both ordinary block cells and generated positions need permission, because both are
        // written to the world.
        if (plan == null || plan.blocks().stream().anyMatch(cell -> !level.mayInteract(player, cell.pos()))
                || plan.generated().stream().anyMatch(pos -> !level.mayInteract(player, pos))) {
            return false;
        }
        // Players who build instantly skip funding, so nothing is withdrawn.
        if (player.getAbilities().instabuild) {
            return applyUpgradePlan(level, formation, mask, plan);
        }
        // grid may be null, and then the network passed on is null as well.
        var grid = controller.upgradeGrid();
        var network = grid == null ? null : grid.getStorageService().getInventory();
        var source = IActionSource.ofPlayer(player, controller);
        // fund decides how much of each item comes from the network and from the player. Any
        // shortfall aborts here, before anything is taken.
        var funding = new FactoryUpgrades.MaterialSources(network, player.getInventory(), source).fund(plan);
        if (!funding.missing().isEmpty()) {
            return false;
        }
        // Placement runs inside placeFunded, so a failed placement returns the materials.
        return placeFunded(player, network, source, funding, () -> applyUpgradePlan(level, formation, mask, plan));
    }

    /**
     * Withdraws the funded items, then runs placement. Items are taken from the network first,
     * then from the player's slots. If any step falls short, placement returns false, or an
     * exception escapes, the finally block gives everything back. Extraction records the amounts
     * actually taken, so a partial pull is refunded too. Example: funding asks 10 of a key, the
     * network yields 7, so 7 is recorded, the method returns false, and those 7 are reinserted.
     */
    static boolean placeFunded(Player player, MEStorage network, IActionSource source, FactoryUpgrades.Funding funding,
                               BooleanSupplier placement) {
        var inventory = player.getInventory();
        var extracted = new java.util.LinkedHashMap<AEItemKey, Long>();
        // Keyed by slot index. copy() keeps the original stack intact while the slot is replaced.
        var playerOriginals = new java.util.LinkedHashMap<Integer, ItemStack>();
        // Stays false on an early return or an exception, and that triggers the rollback in
        // finally.
        boolean committed = false;
        try {
            for (var entry : funding.network().entrySet()) {
                long took = network.extract(entry.getKey(), entry.getValue(), Actionable.MODULATE, source);
                if (took > 0) extracted.put(entry.getKey(), took);
                // A short extraction aborts, but the partial amount has already been recorded
                // above for the refund.
                if (took != entry.getValue()) return false;
            }
            for (var taken : funding.player()) {
                var current = inventory.getItem(taken.slot());
                // The slot is checked again, because its contents may differ from what funding
                // saw. It must still hold the same item and components, with at least the planned
                // count.
                if (!ItemStack.isSameItemSameComponents(current, taken.stack())
                        || current.getCount() < taken.stack().getCount()) return false;
                playerOriginals.put(taken.slot(), current.copy());
                // Example: a slot holding 20 with 5 taken becomes a stack of 15.
                inventory.setItem(taken.slot(),
                        current.copyWithCount(current.getCount() - taken.stack().getCount()));
            }
            if (!playerOriginals.isEmpty()) inventory.setChanged();
            committed = placement.getAsBoolean();
            return committed;
        } finally {
            if (!committed) {
                // Player slots are restored first, then network items are reinserted.
                playerOriginals.forEach(inventory::setItem);
                if (!playerOriginals.isEmpty()) inventory.setChanged();
                extracted.forEach((key, taken) -> {
                    // insert reports how much it accepted, clamped to [0, taken]. The rest is
                    // dropped at the player in stacks of at most the item's max size. Example: 150
                    // taken of a 64-stack item, network accepts 20, so 130 remain and drops of 64,
                    // 64 and 2 follow.
                    long remaining = taken - Math.clamp(
                            network.insert(key, taken, Actionable.MODULATE, source), 0L, taken);
                    while (remaining > 0) {
                        int amount = (int) Math.min(key.getReadOnlyStack().getMaxStackSize(), remaining);
                        player.drop(key.toStack(amount), false);
                        remaining -= amount;
                    }
                });
            }
        }
    }

    /**
     * Places the plan's cells without the usual match-only check. Validation requires the
     * structure to still match and every bit of mask to be set among the installed upgrades. On
     * success it calls FactoryRecipes.invalidate.
     */
    private static boolean applyUpgradePlan(
            net.minecraft.server.level.ServerLevel level,
            FactoryFormation formation,
            int mask,
            FactoryUpgrades.Plan plan
    ) {
        var definition = FactoryStructure.definition();
        var view = FactoryStructures.view(level);
        var blocks = plan.blocks().stream()
                .map(cell -> new MissingCell(cell.pos(), cell.state()))
                .toList();
        if (!placeMissing(level, blocks, plan.generated(), formation,
                () -> definition.matches(view, formation) && (definition.installedUpgrades(view, formation) & mask) == mask)) {
            return false;
        }
        FactoryRecipes.invalidate();
        return true;
    }

    /**
     * Reports its outcome through setActionStatus rather than a return value. No block is written
     * unless every cell is free of conflicts and the materials are funded or the player builds
     * instantly.
     */
    public static void place(FactoryControllerBlockEntity controller, Player player) {
        if (!(controller.getLevel() instanceof ServerLevel level) || !level.mayInteract(player, controller.getBlockPos())
                || !FactoryStructures.enabled() || controller.isFormed()) {
            // An already formed controller gets STATUS_ALREADY_FORMED. Every other precondition
            // failure gets STATUS_PLACEMENT_FAILED.
            controller.setActionStatus(controller.isFormed() ? FactoryControllerBlockEntity.STATUS_ALREADY_FORMED
                    : FactoryControllerBlockEntity.STATUS_PLACEMENT_FAILED, 0);
            return;
        }
        // The controller's facing orients the prospective formation, and from that follow each
        // cell's world position and quarter turns.
        var facing = controller.getBlockState().getValue(FactoryComponentBlock.FACING);
        var definition = FactoryStructure.definition();
        var view = FactoryStructures.view(level);
        var formation = FactoryStructures.prospective(view, facing, controller.getBlockPos());
        var missing = new ArrayList<MissingCell>();
        var generated = new ArrayList<BlockPos>();
        var materials = new java.util.LinkedHashMap<AEItemKey, Long>();
        int conflicts = 0;
        // Optional pattern positions are never placed. Each one only has to be loaded and
        // acceptable, and otherwise it counts as a conflict.
        for (BlockPos offset : definition.optionalPatternOffsets()) {
            BlockPos pos = formation.position(offset);
            if (!view.loaded(pos) || !definition.acceptsOptionalPattern(view, pos)) conflicts++;
        }
        // Sorts each cell into one of these: unloaded is a conflict; already acceptable needs
        // nothing, except that a generated cell also needs a loaded, non-air block below; occupied
        // or forbidden is a conflict; a generated cell is queued for bounding placement; anything
        // else is a block to place and pay for.
        for (var cell : definition.cells()) {
            BlockPos pos = formation.position(cell.offset());
            if (!view.loaded(pos)) {
                conflicts++;
            } else if (definition.accepts(cell, view, pos, formation.quarterTurns())) {
                if (cell.generated() && (!view.loaded(pos.below()) || view.state(pos.below()).isAir())) {
                    conflicts++;
                }
            } else if (!view.state(pos).isAir() || !level.mayInteract(player, pos)) {
                conflicts++;
            } else if (cell.generated()) {
                generated.add(pos);
            } else {
                Block block = BuiltInRegistries.BLOCK.get(cell.block());
                // A cell whose block id resolves to air or has no item form cannot be funded, so
                // the whole placement fails at once.
                if (block == Blocks.AIR || block.asItem() == Items.AIR) {
                    controller.setActionStatus(FactoryControllerBlockEntity.STATUS_PLACEMENT_FAILED, 0);
                    return;
                }
                missing.add(new MissingCell(pos, cell.placementState(formation.quarterTurns())));
                // Each missing ordinary cell costs one item of its block. Example: 12 missing
                // cells of the same block merge into a count of 12. Generated cells cost nothing.
                materials.merge(AEItemKey.of(block), 1L, Long::sum);
            }
        }
        // All cells are examined before this test, so the status carries the total number of
        // conflicts.
        if (conflicts > 0) {
            controller.setActionStatus(FactoryControllerBlockEntity.STATUS_CONFLICT, conflicts);
            return;
        }
        // Nothing to place: the controller is refreshed and reported as placed.
        if (missing.isEmpty() && generated.isEmpty()) {
            FactoryStructures.refresh(controller);
            controller.setActionStatus(FactoryControllerBlockEntity.STATUS_PLACED, 0);
            return;
        }
        if (player.getAbilities().instabuild) {
            if (!placeMissing(level, missing, generated, formation)) {
                controller.setActionStatus(FactoryControllerBlockEntity.STATUS_PLACEMENT_FAILED, 0);
                return;
            }
            refreshFactory(level, controller, formation);
            controller.setActionStatus(FactoryControllerBlockEntity.STATUS_PLACED, 0);
            return;
        }
        // Placement funds from aeGrid and builds the action source from the player alone.
        // installUpgrades uses upgradeGrid and passes the controller too.
        var grid = controller.aeGrid();
        var source = IActionSource.ofPlayer(player);
        var network = grid == null ? null : grid.getStorageService().getInventory();
        var funding = new FactoryUpgrades.MaterialSources(network, player.getInventory(), source).fund(materials);
        if (!funding.missing().isEmpty()) {
            // Nothing has been withdrawn at this point. The player only sees the shortage report.
            reportMaterialShortage(controller, player, funding.missing());
            return;
        }
        if (!placeFunded(player, network, source, funding, () -> placeMissing(level, missing, generated, formation))) {
            controller.setActionStatus(FactoryControllerBlockEntity.STATUS_PLACEMENT_FAILED, 0);
            return;
        }
        refreshFactory(level, controller, formation);
        controller.setActionStatus(FactoryControllerBlockEntity.STATUS_PLACED, 0);
    }

    /**
     * Lists each missing item as "name ×count" in a red chat message, with the translated
     * separator between entries. The status value is the summed count. Example: 3 of one block and
     * 5 of another give a status count of 8.
     */
    private static void reportMaterialShortage(FactoryControllerBlockEntity controller, Player player,
                                               java.util.Map<AEItemKey, Long> missing) {
        if (missing.isEmpty()) {
            controller.setActionStatus(FactoryControllerBlockEntity.STATUS_PLACEMENT_FAILED, 0);
            return;
        }
        var details = Component.empty();
        long total = 0L;
        for (var entry : missing.entrySet()) {
            // A total above 0 marks that an earlier entry with a nonzero amount has already been
            // appended.
            if (total > 0) details.append(
                    Component.translatable("gui.ae2mm.factory.upgrades.material_separator"));
            long amount = entry.getValue();
            details.append(entry.getKey().getDisplayName()).append(Component.literal(" ×" + amount));
            total += amount;
        }
        // safeInt keeps a very large sum from wrapping into a negative int.
        controller.setActionStatus(FactoryControllerBlockEntity.STATUS_MATERIALS, safeInt(total));
        player.displayClientMessage(
                Component.translatable("gui.ae2mm.factory.build_missing_materials", details)
                        .withStyle(ChatFormatting.RED),
                false);
    }

    private static void refreshFactory(ServerLevel level, FactoryControllerBlockEntity controller,
                                       FactoryFormation formation) {
        FactoryStructures.confirmPlacement(controller, formation);
    }

    /**
     * Removes the formed structure apart from the controller block. The status is set on every
     * path. Checks and drop prediction all happen before any block is removed, so an early return
     * leaves the world unchanged.
     */
    public static void dismantle(FactoryControllerBlockEntity opened, Player player) {
        if (!(opened.getLevel() instanceof ServerLevel level) || !opened.isFormed()) {
            opened.setActionStatus(FactoryControllerBlockEntity.STATUS_NOT_FORMED, 0);
            return;
        }
        var formation = opened.formation();
        var definition = FactoryStructure.definition();
        var view = FactoryStructures.view(level);
        // A stale or missing formation is refreshed, so the controller can update its formed
        // state.
        if (formation == null || !definition.matches(view, formation)) {
            FactoryStructures.refresh(opened);
            opened.setActionStatus(FactoryControllerBlockEntity.STATUS_NOT_FORMED, 0);
            return;
        }
        var drops = new ArrayList<ItemStack>();
        var dropsByPos = new java.util.LinkedHashMap<net.minecraft.core.BlockPos, List<ItemStack>>();
        var positions = new ArrayList<net.minecraft.core.BlockPos>();
        var generatedPositions = new ArrayList<net.minecraft.core.BlockPos>();
        // Every structure cell except the controller block itself is removed.
        for (var cell : definition.cells()) {
            if (!cell.block().equals(FactoryStructure.CONTROLLER)) {
                positions.add(formation.position(cell.offset()));
            }
        }
        // Optional pattern slots are included only while they currently hold a pattern block.
        for (BlockPos offset : definition.optionalPatternOffsets()) {
            BlockPos pos = formation.position(offset);
            if (FactoryStructure.PATTERN.equals(view.block(pos))) positions.add(pos);
        }
        // An upgrade cell is removed only if the world block there matches it. Generated cells go
        // into a separate list. Any unloaded upgrade position, or a generated cell that fails its
        // checks, aborts the whole dismantle with status 9.
        for (var upgrade : FactoryStructure.Upgrade.values()) {
            for (var cell : definition.upgradeCells(upgrade)) {
                var pos = formation.position(cell.offset());
                if (!view.loaded(pos)) {
                    opened.setActionStatus(9, 0);
                    return;
                }
                if (cell.block().equals(view.block(pos))) {
                    if (cell.generated()) {
                        // A generated cell whose upgrade machine is no longer below is skipped,
                        // not treated as an error.
                        if (!upgrade.machine.equals(view.block(pos.below()))) continue;
                        if (!level.mayInteract(player, pos)
                                || !com.zendetor.integration.MekanismFactoryRecipes
                                        .isBoundingFor(level, pos, pos.below())) {
                            opened.setActionStatus(9, 0);
                            return;
                        }
                        generatedPositions.add(pos);
                    } else {
                        positions.add(pos);
                    }
                }
            }
        }
        // This tool is used only to predict block-entity drops. If the enchantment registry lookup
        // finds no silk touch, it stays unenchanted.
        var silkTool = new ItemStack(Items.DIAMOND_PICKAXE);
        level.registryAccess().registry(net.minecraft.core.registries.Registries.ENCHANTMENT)
                .flatMap(registry -> registry.getHolder(net.minecraft.world.item.enchantment.Enchantments.SILK_TOUCH))
                .ifPresent(holder -> silkTool.enchant(holder, 1));
        // Permission is checked for every position before any removal, so a single denial leaves
        // the whole structure in place.
        for (var pos : positions) {
            if (!level.mayInteract(player, pos)) {
                opened.setActionStatus(9, 0);
                return;
            }
            var state = level.getBlockState(pos);
            var blockEntity = level.getBlockEntity(pos);
            var captured = new ArrayList<ItemStack>();
            // A pattern block's slots are captured as copies, alongside its own block drop.
            if (blockEntity instanceof FactoryPatternBlockEntity pattern) {
                for (int slot = 0; slot < pattern.getContainerSize(); slot++) {
                    var stack = pattern.getItem(slot).copy();
                    if (!stack.isEmpty()) captured.add(stack);
                }
            }
            captured.addAll(preciseDrops(level, pos, state, blockEntity, player, silkTool));
            // Drops are stored per position, so the removal callback can reserve exactly the drops
            // of each block it actually removes.
            dropsByPos.put(pos, captured);
            drops.addAll(captured);
        }
        var grid = opened.aeGrid();
        var source = IActionSource.ofPlayer(player);
        var remainingNetwork = new java.util.LinkedHashMap<>(countByKey(drops));
        if (grid != null) {
            // The loop runs over a copy, because remainingNetwork is changed inside it.
            for (var entry : new java.util.LinkedHashMap<>(remainingNetwork).entrySet()) {
                long inserted = grid.getStorageService().getInventory().insert(
                        entry.getKey(), entry.getValue(), Actionable.SIMULATE, source);
                // The simulated amount is clamped to [0, count]. Example: 100 of an item with 60
                // accepted leaves 40 for the player.
                inserted = Math.min(entry.getValue(), Math.max(0, inserted));
                if (inserted >= entry.getValue()) {
                    remainingNetwork.remove(entry.getKey());
                } else {
                    remainingNetwork.put(entry.getKey(), entry.getValue() - inserted);
                }
            }
        }
        // Fails before removal if the player cannot hold what the network would refuse. The status
        // count is the number of predicted stacks, not of items.
        if (!canFitInPlayer(player, remainingNetwork)) {
            opened.setActionStatus(FactoryControllerBlockEntity.STATUS_RETURN_FULL, drops.size());
            return;
        }
        var reserved = new ArrayList<ItemStack>();
        int removed = 0;
        try {
            // The predicate selects pattern block entities. The per-position callback reserves
            // that position's predicted drops, and the last callback adds any further stacks. The
            // return value is the number of positions removed.
            removed = com.zendetor.structure.StructureDismantle.remove(
                    level,
                    positions,
                    generatedPositions,
                    blockEntity -> blockEntity instanceof FactoryPatternBlockEntity,
                    pos -> reserved.addAll(dropsByPos.get(pos)),
                    reserved::add);
        } finally {
            // This runs even if removal throws, so every reserved item is still delivered.
            var leftover = countByKey(reserved);
            if (grid != null) {
                leftover.replaceAll((key, amount) -> amount - Math.clamp(
                        grid.getStorageService().getInventory().insert(key, amount, Actionable.MODULATE, source),
                        0L, amount));
            }
            leftover.values().removeIf(value -> value == 0L);
            // insertRemainingIntoPlayer writes nothing unless every item fits. On failure, fresh
            // copies are filled as far as possible and written back, and the multiplication
            // upgrade keeps what is left.
            if (!insertRemainingIntoPlayer(player, leftover)) {
                // Give the player what fits; the multiplication upgrade keeps the rest.
                var availableSlots = playerSlots(player);
                leftover.replaceAll((key, amount) -> amount - insertAmount(availableSlots, key.getReadOnlyStack(), amount));
                restorePlayer(player, availableSlots);
                leftover.values().removeIf(value -> value == 0L);
                opened.multiplicationUpgrade().retain(leftover);
            }
        }
        // Once blocks are gone, tier payments are cleared and every linked controller is
        // refreshed. So is any controller at the second controller offset of the definition.
        var processor = opened.processor();
        if (processor != null) processor.clearTierPayments();
        for (var cluster : FactoryUpgradeCards.controllers(opened)) FactoryStructures.refresh(cluster);
        if (level.getBlockEntity(formation.position(FactoryStructure.definition().controllerOffsets().get(1)))
                instanceof FactoryControllerBlockEntity upgradeController) FactoryStructures.refresh(upgradeController);
        // The status reports STATUS_DISMANTLED only when every position in positions was removed.
        // Generated positions are not part of that count.
        opened.setActionStatus(removed == positions.size() ? FactoryControllerBlockEntity.STATUS_DISMANTLED : 9, removed);
    }

    /**
     * Maps each index of a copied slot list to an inventory slot: 0 to 35, then 40, which is 37
     * entries in all.
     */
    private static final int[] PLAYER_SLOTS = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20,
            21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 40};

    /**
     * Returns only stacks of the block's own item. Without a block entity, it builds the stack
     * directly, with 2 for a double slab and 1 otherwise. With a block entity, it rolls the real
     * loot using the given tool and keeps matching stacks. If none match, it falls back to the
     * built stack.
     */
    static List<ItemStack> preciseDrops(net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos pos,
                                        net.minecraft.world.level.block.state.BlockState state,
                                        net.minecraft.world.level.block.entity.BlockEntity blockEntity,
                                        Player player, ItemStack tool) {
        var item = state.getBlock().asItem();
        if (item == Items.AIR) return List.of();
        int expectedCount = state.getBlock() instanceof net.minecraft.world.level.block.SlabBlock
                && state.getValue(net.minecraft.world.level.block.SlabBlock.TYPE)
                == net.minecraft.world.level.block.state.properties.SlabType.DOUBLE ? 2 : 1;
        if (blockEntity == null) return List.of(new ItemStack(item, expectedCount));
        var matchingDrops = net.minecraft.world.level.block.Block
                .getDrops(state, level, pos, blockEntity, player, tool)
                .stream()
                .filter(drop -> drop.is(item))
                .toList();
        return matchingDrops.isEmpty() ? List.of(new ItemStack(item, expectedCount)) : matchingDrops;
    }

    /**
     * Simulates on copied slots, so the inventory is untouched. Each key sees the slots as the
     * previous keys left them.
     */
    static boolean canFitInPlayer(Player player, java.util.Map<AEItemKey, Long> items) {
        var slots = playerSlots(player);
        for (var entry : items.entrySet()) {
            long amount = entry.getValue();
            if (amount > 0 && !insertInto(slots, entry.getKey().getReadOnlyStack(), amount)) return false;
        }
        return true;
    }

    /**
     * Fills copied slots and writes them back only if every entry fits. Otherwise it returns false
     * and leaves the real inventory unchanged.
     */
    private static boolean insertRemainingIntoPlayer(Player player, java.util.Map<AEItemKey, Long> items) {
        var inventory = player.getInventory();
        var slots = playerSlots(player);
        for (var entry : items.entrySet()) {
            if (entry.getValue() > 0 && !insertInto(slots, entry.getKey().getReadOnlyStack(), entry.getValue())) return false;
        }
        // Write the simulated slots back to the main inventory and the off hand.
        for (int slot = 0; slot < slots.size(); slot++) inventory.setItem(PLAYER_SLOTS[slot], slots.get(slot));
        inventory.setChanged();
        return true;
    }

    /**
     * Copies are returned, so simulated inserts never touch the real stacks.
     */
    static List<ItemStack> playerSlots(Player player) {
        var slots = new ArrayList<ItemStack>(PLAYER_SLOTS.length);
        for (int slot : PLAYER_SLOTS) slots.add(player.getInventory().getItem(slot).copy());
        return slots;
    }

    /**
     * Expects a list built by playerSlots, with index i going back to PLAYER_SLOTS[i].
     */
    static void restorePlayer(Player player, List<ItemStack> original) {
        for (int index = 0; index < original.size(); index++) {
            player.getInventory().setItem(PLAYER_SLOTS[index], original.get(index).copy());
        }
        player.getInventory().setChanged();
    }

    /**
     * Phase 0 tops up non-empty stacks with the same item and components. Phase 1 fills empty
     * slots. Each slot is capped at min(max stack size, 64). Example: 100 items with one matching
     * slot at 50 add 14 to that slot, then 64 and 22 to two empty slots. The slots stay changed
     * even when this returns false.
     */
    private static boolean insertInto(List<ItemStack> slots, ItemStack sample, long amount) {
        long remaining = amount;
        for (int phase = 0; phase < 2 && remaining > 0; phase++) {
            for (int slot = 0; slot < slots.size() && remaining > 0; slot++) {
                var current = slots.get(slot);
                if (phase == 0 && (current.isEmpty() || !ItemStack.isSameItemSameComponents(current, sample))
                        || phase == 1 && !current.isEmpty()) continue;
                int maxStack = Math.min(sample.getMaxStackSize(), 64);
                int present = current.isEmpty() ? 0 : current.getCount();
                int inserted = (int) Math.min(remaining, Math.max(0, maxStack - present));
                if (inserted > 0) {
                    slots.set(slot, sample.copyWithCount(present + inserted));
                    remaining -= inserted;
                }
            }
        }
        return remaining == 0;
    }

    /**
     * Same filling order as insertInto, but it returns how many were placed instead of whether all
     * fit. Example: 50 requested with room for 30 returns 30 and leaves those 30 in slots.
     */
    static long insertAmount(List<ItemStack> slots, ItemStack sample, long amount) {
        long before = amount;
        long remaining = amount;
        for (int phase = 0; phase < 2 && remaining > 0; phase++) {
            for (int slot = 0; slot < slots.size() && remaining > 0; slot++) {
                var current = slots.get(slot);
                if (phase == 0 && (current.isEmpty() || !ItemStack.isSameItemSameComponents(current, sample))
                        || phase == 1 && !current.isEmpty()) continue;
                int maxStack = Math.min(sample.getMaxStackSize(), 64);
                int present = current.isEmpty() ? 0 : current.getCount();
                int inserted = (int) Math.min(remaining, Math.max(0, maxStack - present));
                if (inserted > 0) {
                    slots.set(slot, sample.copyWithCount(present + inserted));
                    remaining -= inserted;
                }
            }
        }
        return before - remaining;
    }

    /**
     * Sums counts per AEItemKey, in first-seen order. Empty stacks are skipped, so a list of only
     * empty stacks gives an empty map.
     */
    static java.util.Map<AEItemKey, Long> countByKey(List<ItemStack> stacks) {
        var counts = new java.util.LinkedHashMap<AEItemKey, Long>();
        for (var stack : stacks) {
            if (stack.isEmpty()) continue;
            counts.merge(AEItemKey.of(stack), (long) stack.getCount(), Long::sum);
        }
        return counts;
    }

    /**
     * The default validation only requires the structure definition to match the formation once
     * placement is done.
     */
    private static boolean placeMissing(ServerLevel level, List<MissingCell> missing, List<net.minecraft.core.BlockPos> generated,
                                        FactoryFormation formation) {
        return placeMissing(level, missing, generated, formation,
                () -> FactoryStructure.definition().matches(FactoryStructures.view(level), formation));
    }

    /**
     * Places ordinary cells, then generated bounding blocks, fixes any changed states, and
     * validates. Any failure, false return or RuntimeException leaves the lists non-empty, so
     * finally unlinks the generated blocks and resets every recorded position to air. Every target
     * must still be air when its turn comes.
     */
    private static boolean placeMissing(
            ServerLevel level,
            List<MissingCell> missing,
            List<net.minecraft.core.BlockPos> generated,
            FactoryFormation formation,
            BooleanSupplier validate
    ) {
        var placed = new ArrayList<net.minecraft.core.BlockPos>();
        var generatedBase = new ArrayList<net.minecraft.core.BlockPos>();
        // Clients are notified, but without UPDATE_NEIGHBORS neighbours get no block updates, and
        // UPDATE_KNOWN_SHAPE also skips neighbour shape updates.
        int flags = net.minecraft.world.level.block.Block.UPDATE_CLIENTS
                | net.minecraft.world.level.block.Block.UPDATE_KNOWN_SHAPE;
        try {
            for (var cell : missing) {
                if (!level.getBlockState(cell.pos()).isAir()) return false;
                // The position is recorded before setBlock, so even a failed or throwing set is
                // reset to air.
                placed.add(cell.pos());
                if (!level.setBlock(cell.pos(), cell.state(), flags)) return false;
            }
            for (var pos : generated) {
                if (!level.getBlockState(pos).isAir()) return false;
                placed.add(pos);
                generatedBase.add(pos);
                // Generated cells are created through the Mekanism integration from the machine
                // below the cell.
                if (!com.zendetor.integration.MekanismFactoryRecipes.placeBoundingAbove(level, pos.below())) {
                    return false;
                }
            }
            // Put back the planned state of any placed block whose state changed since.
            for (var cell : missing) {
                var state = level.getBlockState(cell.pos());
                // A block replaced by a different block fails the placement. A mere state change
                // is corrected on the next line.
                if (state.getBlock() != cell.state().getBlock()) return false;
                if (state != cell.state() && !level.setBlock(cell.pos(), cell.state(), flags)) return false;
            }
            if (!validate.getAsBoolean()) return false;
            // Keep the placement: nothing is left for the rollback below.
            placed.clear();
            generatedBase.clear();
            return true;
        } catch (RuntimeException exception) {
            ZendeTor.LOGGER.warn("Could not complete factory placement at {}",
                    formation.origin(), exception);
            return false;
        } finally {
            // Bounding blocks are unlinked before rollbackPlacement clears their positions.
            for (var pos : generatedBase) {
                com.zendetor.integration.MekanismFactoryRecipes.unlinkBoundingOnRollback(level, pos);
            }
            rollbackPlacement(level, placed);
        }
    }

    private static void rollbackPlacement(ServerLevel level, List<net.minecraft.core.BlockPos> placed) {
        int flags = net.minecraft.world.level.block.Block.UPDATE_CLIENTS
                | net.minecraft.world.level.block.Block.UPDATE_KNOWN_SHAPE;
        // Reverse order clears generated blocks before the ordinary cells that were placed first.
        for (var pos : placed.reversed()) level.setBlock(pos, Blocks.AIR.defaultBlockState(), flags);
    }

    /**
     * Clamps to [0, Integer.MAX_VALUE]. Example: 3000000000 gives 2147483647, and -5 gives 0.
     */
    private static int safeInt(long value) {
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0, value));
    }

    /**
     * Pairs a target position with the exact block state to place there.
     */
    private record MissingCell(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
    }
}
