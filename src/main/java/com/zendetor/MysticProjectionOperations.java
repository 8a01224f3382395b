/*
 * Detects, builds and dismantles a multiblock made of display screens and caches which formations
 * are formed in each server level. Each call to refresh is throttled per display and sweeps stale
 * entries from the level cache. It then re-checks the display's current formation and, if that
 * fails, tries every rotation and screen slot. verify caches each result and pushes formation
 * state to the member screens through publish. Click handlers turn pattern-provider items into
 * pattern assignments and serve material ordering and bookmarks. placeBlueprint funds and places
 * missing blocks with rollback, and dismantleBlueprint removes them and routes drops to the
 * network, then the player, then the ground.
 */
package com.zendetor;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.core.definitions.AEBlocks;

import com.zendetor.factory.FactoryUpgrades;
import com.zendetor.occultism.MysticMaterialBookmarks;
import com.zendetor.structure.MysticProjectionFormation;
import com.zendetor.structure.MysticProjectionStructure;
import com.zendetor.structure.StructureDismantle;
import com.zendetor.structure.StructureUnlocks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class MysticProjectionOperations {
    /**
     * Lifetime of a cached Check and period of the cache sweep, in game ticks; a result stored at
     * tick 1000 is reused through tick 1159 and recomputed at 1160.
     */
    private static final int INTERVAL = 160;
    /**
     * Screen indices probed in verify before the expensive full structure match; if any of them is
     * not a display block, verification fails early.
     */
    private static final List<Integer> WALL_CORNERS = List.of(0, 4, 15, 19);
    /**
     * Iterated cyclically in refresh, starting from the display's placement rotation.
     */
    private static final Rotation[] ROTATIONS = Rotation.values();
    /**
     * Weak keys let a level's cache be collected once the level itself is no longer strongly
     * referenced elsewhere.
     */
    private static final Map<ServerLevel, Checks> CHECKS = new WeakHashMap<>();

    private MysticProjectionOperations() {
    }

    /**
     * One cached verification outcome and the game time it was computed.
     */
    private record Check(long tick, boolean formed) {
    }

    private static final class Checks {
        /**
         * Long.MIN_VALUE marks a level whose cache has never been swept, which forces the first
         * sweep.
         */
        long swept = Long.MIN_VALUE;
        final Map<MysticProjectionFormation, Check> results = new HashMap<>();
    }

    /**
     * A controller that already holds a formation keeps it; any other display builds a formation
     * at its own position, facing its FACING value, using the BUILD_ANCHOR screen index.
     */
    public static MysticProjectionFormation placement(MultiblockDisplayBlockEntity display) {
        return display.role() == MultiblockDisplayBlockEntity.Role.CONTROLLER && display.formation() != null
                ? display.formation()
                : MysticProjectionFormation.at(display.getBlockPos(),
                        display.getBlockState().getValue(MultiblockDisplayBlock.FACING), MysticProjectionFormation.BUILD_ANCHOR);
    }

    /**
     * Performs a live check that bypasses the cache, and succeeds only for a formed display
     * sitting at screen index 1 of its formation. On failure it stores a false Check and publishes
     * the unformed state, so later cached lookups agree with this result.
     */
    static boolean confirmWork(MultiblockDisplayBlockEntity display) {
        if (!(display.getLevel() instanceof ServerLevel level) || !display.formed() || display.formation() == null) {
            return false;
        }
        var formation = display.formation();
        if (!display.getBlockPos().equals(formation.screen(1))) {
            return false;
        }
        var formed = meetsUnlock(level, formation)
                && MysticProjectionStructure.definition().matches(level, formation.origin(), formation.rotation());
        if (!formed) {
            long now = level.getGameTime();
            CHECKS.computeIfAbsent(level, ignored -> new Checks()).results.put(formation, new Check(now, false));
            publish(level, formation, false, now);
        }
        return formed;
    }

    /**
     * Re-establishes which formation, if any, this display belongs to, reusing cached results
     * where they are still fresh.
     */
    static void refresh(ServerLevel level, MultiblockDisplayBlockEntity display) {
        long now = level.getGameTime();
        // Per-display throttle; checked records the time so later calls within the display's own
        // interval return immediately.
        if (!display.checkDue(now)) {
            return;
        }
        display.checked(now);
        var checks = CHECKS.computeIfAbsent(level, ignored -> new Checks());
        // The sweep runs on the first use, when the clock went backwards, or once INTERVAL has
        // passed. It drops entries whose tick lies in the future or is at least INTERVAL old.
        if (checks.swept == Long.MIN_VALUE || now < checks.swept || now - checks.swept >= INTERVAL) {
            checks.swept = now;
            checks.results.values().removeIf(result -> now < result.tick() || now - result.tick() >= INTERVAL);
        }
        var previous = display.formation();
        // The current formation is checked as watched, so a failure publishes the unformed state
        // to its screens before the search continues.
        if (previous != null && verify(level, checks, previous, now, true)) {
            return;
        }
        // The search starts at the placement rotation; with a start ordinal of 2, rotations are
        // tried in the order 2, 3, 0, 1.
        int start = placement(display).rotation().ordinal();
        for (int step = 0; step < ROTATIONS.length; step++) {
            var rotation = ROTATIONS[(start + step) % ROTATIONS.length];
            // Each screen index is tried as this display's slot, giving four rotations times
            // SCREENS.size() candidates.
            for (int index = 0; index < MysticProjectionFormation.SCREENS.size(); index++) {
                var candidate = MysticProjectionFormation.at(display.getBlockPos(), rotation, index);
                // The previous formation was already checked above. Candidates are unwatched, so
                // failed guesses publish nothing, and the first success, already published by
                // verify, ends the search.
                if (candidate.equals(previous) || !verify(level, checks, candidate, now, false)) {
                    continue;
                }
                return;
            }
        }
    }

    /**
     * Returns a cached result younger than INTERVAL. Otherwise it runs the cheap corner probe,
     * then the unlock, energy-hub and full structure checks. Failures in the corner probe are not
     * cached.
     */
    private static boolean verify(ServerLevel level, Checks checks,
            MysticProjectionFormation formation, long now, boolean watched) {
        var known = checks.results.get(formation);
        if (known != null && now >= known.tick() && now - known.tick() < INTERVAL) {
            return known.formed();
        }
        for (int corner : WALL_CORNERS) {
            var pos = formation.screen(corner);
            if (!level.hasChunkAt(pos) || !level.getBlockState(pos).is(ModBlocks.AE_MULTIBLOCK_DISPLAY.get())) {
                if (watched) {
                    publish(level, formation, false, now);
                }
                return false;
            }
        }
        var formed = meetsUnlock(level, formation)
                && unclaimedByEnergyHub(level, formation)
                && MysticProjectionStructure.definition().matches(level, formation.origin(), formation.rotation());
        checks.results.put(formation, new Check(now, formed));
        // Formed results are always published. Failures are published only when watched, so
        // probing a wrong candidate cannot reset screens that belong to another formation.
        if (formed || watched) {
            publish(level, formation, formed, now);
        }
        return formed;
    }

    /**
     * The unlock owner is read from the display at screen index 1, which must be loaded.
     */
    private static boolean meetsUnlock(ServerLevel level, MysticProjectionFormation formation) {
        var pos = formation.screen(1);
        return level.hasChunkAt(pos)
                && level.getBlockEntity(pos) instanceof MultiblockDisplayBlockEntity anchor
                && StructureUnlocks.allowed(level, anchor.formationOwner(),
                        StructureUnlocks.Structure.MYSTIC);
    }

    /**
     * Fails if any loaded screen position holds a display tied to an energy hub or an immersive
     * tower. Positions in unloaded chunks are treated as unclaimed.
     */
    private static boolean unclaimedByEnergyHub(ServerLevel level,
            MysticProjectionFormation formation) {
        for (int i = 0; i < MysticProjectionFormation.SCREENS.size(); i++) {
            var pos = formation.screen(i);
            if (level.hasChunkAt(pos)
                    && level.getBlockEntity(pos) instanceof MultiblockDisplayBlockEntity screen
                    && (screen.energyHub() != null
                            || screen.role() == MultiblockDisplayBlockEntity.Role.ENERGY_HUB_CONTROLLER
                            || screen.role() == MultiblockDisplayBlockEntity.Role.ENERGY_HUB_UPGRADE
                            || screen.isImmersiveTowerMember())) {
                return false;
            }
        }
        return true;
    }

    /**
     * When formed, every loaded display gets the formation and its index. When not formed, only
     * displays currently holding this same formation are updated, which leaves displays that
     * belong to other formations untouched.
     */
    private static void publish(ServerLevel level, MysticProjectionFormation formation,
            boolean formed, long now) {
        for (int i = 0; i < MysticProjectionFormation.SCREENS.size(); i++) {
            var pos = formation.screen(i);
            if (level.hasChunkAt(pos)
                    && level.getBlockEntity(pos) instanceof MultiblockDisplayBlockEntity display
                    && (formed || formation.equals(display.formation()))) {
                display.updateFormation(formation, i, formed, now);
            }
        }
    }

    public static boolean isAssignmentTool(ItemStack stack) {
        return stack.is(AEBlocks.PATTERN_PROVIDER.asItem());
    }

    static void leftClick(PlayerInteractEvent.LeftClickBlock event) {
        // Acts only on the START action; on success, both block and item use are denied and the
        // event is canceled so the click does nothing else.
        if (event.getAction() != PlayerInteractEvent.LeftClickBlock.Action.START) {
            return;
        }
        if (assign(event.getEntity(), event.getPos(), event.getItemStack(), false)) {
            event.setUseBlock(TriState.FALSE);
            event.setUseItem(TriState.FALSE);
            event.setCanceled(true);
        }
    }

    static void rightClick(PlayerInteractEvent.RightClickBlock event) {
        // Skips clicks that another handler has already denied.
        if (event.getUseBlock().isFalse() || event.getUseItem().isFalse()) {
            return;
        }
        // Tower-capable displays are accepted on right click; if no assignment happens, the click
        // may still open a material screen.
        if (assign(event.getEntity(), event.getPos(), event.getItemStack(), true)
                || clickMaterialScreen(event.getEntity(), event.getPos())) {
            // sidedSuccess gives SUCCESS on the client and CONSUME on the server.
            event.setCancellationResult(InteractionResult.sidedSuccess(event.getLevel().isClientSide));
            event.setCanceled(true);
        }
    }

    /**
     * Only the order and bookmark screens of a formed formation respond, and only on the server.
     * Returning false lets the click fall through to normal handling.
     */
    static boolean clickMaterialScreen(Player player, BlockPos pos) {
        if (!(player.level() instanceof ServerLevel level)
                || !level.mayInteract(player, pos)
                || !(level.getBlockEntity(pos) instanceof MultiblockDisplayBlockEntity screen)
                || !screen.canAccess(player)
                || !screen.formed()
                || screen.formation() == null) {
            return false;
        }
        var formation = screen.formation();
        boolean order = pos.equals(formation.screen(MysticProjectionFormation.ORDER_SCREEN));
        boolean bookmark = pos.equals(formation.screen(MysticProjectionFormation.BOOKMARK_SCREEN));
        if (!order && !bookmark) {
            return false;
        }
        var controller = screen.leftMysticController();
        if (controller == null || !controller.formed()) {
            return false;
        }
        // Declines while the controller has a visual whose end time is still zero.
        if (controller.mystic().visual() != null && controller.mystic().visualEnd() == 0L) {
            return false;
        }
        // Refreshes the missing-material list before it is read.
        controller.mystic().inspect(level, level.getGameTime());
        List<ItemStack> missing = controller.mystic().missing();
        if (missing.isEmpty()) {
            return false;
        }
        if (order) {
            controller.requestMysticMaterials(player);
        } else if (player instanceof ServerPlayer serverPlayer) {
            // At most 512 entries are sent, each clamped to one stack; 300 of an item with a max
            // stack of 64 becomes 64.
            var stacks = missing.stream()
                    .limit(512)
                    .map(stack -> stack.copyWithCount(Math.min(stack.getCount(), stack.getMaxStackSize())))
                    .toList();
            PacketDistributor.sendToPlayer(serverPlayer, new MysticMaterialBookmarks(stacks));
        }
        return true;
    }

    /**
     * allowTower selects which capability check applies. On the client it returns true after the
     * checks alone, so the event is canceled there too. Only the server calls assignPattern and
     * consumes one tool item, and only if that call succeeds.
     */
    private static boolean assign(Player player, BlockPos pos, ItemStack tool, boolean allowTower) {
        var level = player.level();
        if (!(level.getBlockEntity(pos) instanceof MultiblockDisplayBlockEntity display)
                || (allowTower ? !display.canBecomePattern() : !display.canBecomeMysticPattern())
                || !isAssignmentTool(tool)
                || player.isSpectator()
                || !player.getAbilities().mayBuild
                || !player.canInteractWithBlock(pos, 1)
                || !level.mayInteract(player, pos)
                || !player.mayUseItemAt(pos, display.getBlockState().getValue(MultiblockDisplayBlock.FACING), tool)) {
            return false;
        }
        if (!level.isClientSide) {
            if (!display.assignPattern()) {
                return false;
            }
            tool.shrink(1);
            player.getInventory().setChanged();
        }
        return true;
    }

    static void place(MultiblockDisplayBlockEntity display, Player player) {
        // Proceeds if setup can be opened, or if the display is a controller that is not yet
        // formed. Energy hub controllers and players lacking the unlock are always refused.
        if (!(display.getLevel() instanceof ServerLevel level)
                || (!display.canOpenSetup()
                        && (display.role() != MultiblockDisplayBlockEntity.Role.CONTROLLER || display.formed()))
                || display.role() == MultiblockDisplayBlockEntity.Role.ENERGY_HUB_CONTROLLER
                || !display.mayUseStructure(player, StructureUnlocks.Structure.MYSTIC)) {
            return;
        }
        var formation = placement(display);
        // The energy-hub check runs after the blocks are placed. On success the owner is set if
        // there is none, and the formation is cached and published as formed, so it shows as
        // formed without waiting for a refresh.
        placeBlueprint(display, player, MysticProjectionStructure.definition(), formation.origin(),
                formation.rotation(), "mystic_projection",
                () -> unclaimedByEnergyHub(level, formation), () -> {
                    if (display.formationOwner() == null) {
                        display.setOwner(player);
                    }
                    long now = level.getGameTime();
                    CHECKS.computeIfAbsent(level, ignored -> new Checks()).results
                            .put(formation, new Check(now, true));
                    publish(level, formation, true, now);
                });
    }

    static void placeBlueprint(MultiblockDisplayBlockEntity display, Player player,
            MysticProjectionStructure structure, BlockPos origin, Rotation rotation,
            String messages, BooleanSupplier validate, Runnable onPlaced) {
        // Non-strict placement, which compares blocks with cell.matches instead of exact state
        // identity.
        placeBlueprint(display, player, structure, origin, rotation, messages, false, validate, onPlaced);
    }

    static void placeBlueprint(MultiblockDisplayBlockEntity display, Player player,
            MysticProjectionStructure structure, BlockPos origin, Rotation rotation,
            String messages, boolean strict, BooleanSupplier validate, Runnable onPlaced) {
        if (!(display.getLevel() instanceof ServerLevel level)
                || !player.getAbilities().mayBuild
                || !level.mayInteract(player, display.getBlockPos())) {
            return;
        }
        var missing = new ArrayList<Placement>();
        var required = new LinkedHashMap<AEItemKey, Long>();
        int conflicts = 0;
        // Each out-of-bounds, border-excluded or unloaded cell counts as a conflict, as does an
        // unmatched cell that is not air, is not interactable, or whose block has no item. Every
        // other unmatched cell is queued with its current state and counted as material.
        for (var cell : structure.cells()) {
            var pos = cell.position(origin, rotation);
            if (!level.isInWorldBounds(pos) || !level.getWorldBorder().isWithinBounds(pos)
                    || !level.hasChunkAt(pos)) {
                conflicts++;
                continue;
            }
            var actual = level.getBlockState(pos);
            if (strict ? actual == cell.placementState(rotation) : cell.matches(actual)) {
                continue;
            }
            if (!actual.isAir() || !level.mayInteract(player, pos)
                    || cell.state().getBlock().asItem() == Items.AIR) {
                conflicts++;
                continue;
            }
            missing.add(new Placement(pos, actual, cell.placementState(rotation)));
            // Counts are summed per item key; two cells of the same block with materialCount 1
            // each require 2.
            required.merge(AEItemKey.of(cell.state().getBlock()),
                    (long) cell.materialCount(), Long::sum);
        }
        // Any conflict aborts before a single block is placed, and the player is told the count.
        if (conflicts != 0) {
            buildFeedback(player, messages, "conflicts", ChatFormatting.RED, conflicts);
            return;
        }
        boolean placed;
        // Creative players and layouts with nothing missing skip funding entirely.
        if (player.getAbilities().instabuild || missing.isEmpty()) {
            placed = placeMissing(level, player, structure, origin, rotation, missing, strict, validate);
        } else {
            var grid = display.getMainNode().getGrid();
            // The network is used only when the grid exists and the node is active; otherwise null
            // is passed to the material sources.
            var network = grid != null && display.getMainNode().isActive()
                    ? grid.getStorageService().getInventory() : null;
            var source = IActionSource.ofPlayer(player);
            var funding = new FactoryUpgrades.MaterialSources(network, player.getInventory(), source)
                    .fund(required);
            // Lists every shortfall as name ×amount with a translated separator, then aborts
            // without placing anything.
            if (!funding.missing().isEmpty()) {
                var items = Component.empty();
                funding.missing().forEach((item, amount) -> {
                    if (!items.getSiblings().isEmpty()) {
                        items.append(Component.translatable("gui.ae2mm.factory.upgrades.material_separator"));
                    }
                    items.append(item.getDisplayName()).append(" ×" + amount);
                });
                player.displayClientMessage(Component.translatable(
                        "gui.ae2mm.factory.build_missing_materials", items)
                        .withStyle(ChatFormatting.RED), false);
                return;
            }
            // placeFunded receives the funding and the placement callback, and its boolean result
            // decides the feedback below.
            placed = FactoryOperations.placeFunded(player, network, source, funding, () ->
                    placeMissing(level, player, structure, origin, rotation, missing, strict, validate));
        }
        if (!placed) {
            buildFeedback(player, messages, "failed", ChatFormatting.RED);
            return;
        }
        // onPlaced runs only after a successful placement.
        onPlaced.run();
        buildFeedback(player, messages, "placed", ChatFormatting.GREEN);
    }

    static void dismantle(MultiblockDisplayBlockEntity controller, Player player) {
        // confirmWork re-verifies the structure live, so a stale formed flag cannot trigger
        // dismantling.
        if (!(controller.getLevel() instanceof ServerLevel level) || !confirmWork(controller)) {
            return;
        }
        var formation = controller.formation();
        // Screens 1 and 3 are kept in place. Afterwards the formation is cached and published as
        // unformed.
        dismantleBlueprint(controller, player, MysticProjectionStructure.definition(),
                formation.origin(), formation.rotation(),
                Set.of(formation.screen(1), formation.screen(3)), "mystic_projection", () -> {
                    long now = level.getGameTime();
                    CHECKS.computeIfAbsent(level, ignored -> new Checks()).results
                            .put(formation, new Check(now, false));
                    publish(level, formation, false, now);
                });
    }

    static void dismantleBlueprint(MultiblockDisplayBlockEntity controller, Player player,
            MysticProjectionStructure structure, BlockPos origin, Rotation rotation,
            Set<BlockPos> retained, String messages, Runnable onDismantled) {
        if (!(controller.getLevel() instanceof ServerLevel level) || !player.getAbilities().mayBuild) {
            return;
        }
        var positions = new ArrayList<BlockPos>();
        var planned = new ArrayList<ItemStack>();
        var byBlock = new LinkedHashMap<BlockPos, List<ItemStack>>();
        // Drops are computed as if mined with a silk-touch diamond pickaxe; if the enchantment is
        // absent from the registry, the pickaxe stays unenchanted.
        var tool = new ItemStack(Items.DIAMOND_PICKAXE);
        level.registryAccess().registry(Registries.ENCHANTMENT)
                .flatMap(r -> r.getHolder(Enchantments.SILK_TOUCH))
                .ifPresent(silk -> tool.enchant(silk, 1));
        for (var cell : structure.cells()) {
            var pos = cell.position(origin, rotation);
            if (retained.contains(pos)) {
                continue;
            }
            // A single position without permission aborts the whole dismantle before anything is
            // removed.
            if (!level.mayInteract(player, pos)) {
                buildFeedback(player, messages, "failed", ChatFormatting.RED);
                return;
            }
            var entity = level.getBlockEntity(pos);
            // Any non-empty container cancels the dismantle, so its contents are never destroyed.
            if (entity instanceof Container storage && !storage.isEmpty()) {
                feedback(player, "dismantle_inventory", ChatFormatting.RED);
                return;
            }
            var drops = FactoryOperations.preciseDrops(level, pos, level.getBlockState(pos),
                    entity, player, tool);
            positions.add(pos);
            byBlock.put(pos, drops);
            planned.addAll(drops);
            // Patterns held by pattern-assembly screens are added to the space check alongside the
            // block drops.
            if (entity instanceof MultiblockDisplayBlockEntity screen && screen.isPatternAssembly()) {
                for (var pattern : screen.getTerminalPatternInventory()) {
                    if (!pattern.isEmpty()) {
                        planned.add(pattern.copy());
                    }
                }
            }
        }
        var grid = controller.getMainNode().isActive() ? controller.getMainNode().getGrid() : null;
        var network = grid == null ? null : grid.getStorageService().getInventory();
        var source = IActionSource.ofPlayer(player);
        // The network absorption is only simulated here. The clamp keeps each result in range; if
        // 100 items are offered and 70 are accepted, 30 must fit in the player inventory.
        var predicted = FactoryOperations.countByKey(planned);
        if (network != null) {
            predicted.replaceAll((item, amount) -> amount - Math.clamp(
                    network.insert(item, amount, Actionable.SIMULATE, source), 0, amount));
        }
        if (!FactoryOperations.canFitInPlayer(player, predicted)) {
            feedback(player, "dismantle_space", ChatFormatting.RED);
            return;
        }
        var recovered = new ArrayList<ItemStack>();
        int removed;
        // The finally block delivers everything already recovered and runs onDismantled even if
        // removal throws.
        try {
            removed = StructureDismantle.remove(level, positions, List.of(), ignored -> false,
                    pos -> recovered.addAll(byBlock.get(pos)), recovered::add);
        } finally {
            // Delivery order is network insert for real, then player slots, then dropping in the
            // world.
            var totals = FactoryOperations.countByKey(recovered);
            if (network != null) {
                totals.replaceAll((item, amount) -> amount - Math.clamp(
                        network.insert(item, amount, Actionable.MODULATE, source), 0, amount));
            }
            // Player slots are filled as a batch, and restorePlayer writes the result back.
            var slots = FactoryOperations.playerSlots(player);
            totals.replaceAll((item, amount) -> amount
                    - FactoryOperations.insertAmount(slots, item.getReadOnlyStack(), amount));
            FactoryOperations.restorePlayer(player, slots);
            totals.forEach((item, amount) -> {
                // Leftovers drop in stacks no larger than the item's max size; 150 with a max of
                // 64 drops 64, 64 and 22.
                for (long left = amount; left > 0;) {
                    int count = (int) Math.min(left, item.getReadOnlyStack().getMaxStackSize());
                    player.drop(item.toStack(count), false);
                    left -= count;
                }
            });
            onDismantled.run();
        }
        // Success is reported only if every planned position was removed.
        buildFeedback(player, messages,
                removed == positions.size() ? "dismantled" : "failed",
                removed == positions.size() ? ChatFormatting.GREEN : ChatFormatting.RED);
    }

    private static void feedback(Player player, String key, ChatFormatting color, Object... args) {
        player.displayClientMessage(Component
                .translatable("gui.ae2mm.mystic_projection." + key, args).withStyle(color), false);
    }

    private static void buildFeedback(Player player, String structure, String key,
            ChatFormatting color, Object... args) {
        player.displayClientMessage(Component
                .translatable("gui.ae2mm." + structure + "." + key, args).withStyle(color), false);
    }

    /**
     * before is compared at placement time to detect changes since the scan, and is restored on
     * rollback.
     */
    private record Placement(BlockPos pos, BlockState before, BlockState state) {
    }

    /**
     * Places the queued blocks, re-verifies the whole structure and runs validate. Anything short
     * of full success rolls the placed blocks back.
     */
    private static boolean placeMissing(ServerLevel level, Player player,
            MysticProjectionStructure structure, BlockPos origin, Rotation rotation,
            List<Placement> missing, boolean strict, BooleanSupplier validate) {
        var placed = new ArrayList<Placement>();
        // Sends changes to clients and suppresses neighbour shape updates during placement.
        final int flags = Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE;
        boolean committed = false;
        try {
            for (var cell : missing) {
                // Aborts if the chunk unloaded, the block changed since the scan, or permission
                // was lost.
                if (!level.hasChunkAt(cell.pos())
                        || level.getBlockState(cell.pos()) != cell.before()
                        || !level.mayInteract(player, cell.pos())) {
                    return false;
                }
                // Recorded before setBlock, so rollback still covers a position whose set call
                // failed.
                placed.add(cell);
                if (!level.setBlock(cell.pos(), cell.state(), flags)) {
                    return false;
                }
            }
            // The second pass fails if a placed block became a different block, and reasserts the
            // state if only its properties drifted.
            for (var cell : missing) {
                var actual = level.getBlockState(cell.pos());
                if (!actual.is(cell.state().getBlock())) {
                    return false;
                }
                if (actual != cell.state() && !level.setBlock(cell.pos(), cell.state(), flags)) {
                    return false;
                }
            }
            // Strict mode requires the exact placement state in every cell; otherwise the
            // structure's own match is used.
            if (strict) {
                for (var cell : structure.cells()) {
                    var pos = cell.position(origin, rotation);
                    if (!level.hasChunkAt(pos)
                            || level.getBlockState(pos) != cell.placementState(rotation)) {
                        return false;
                    }
                }
            } else if (!structure.matches(level, origin, rotation)) {
                return false;
            }
            // The caller's check runs last, against the fully placed structure.
            if (!validate.getAsBoolean()) {
                return false;
            }
            // Confirms every placed state is still exact, then makes the player the owner of each
            // newly placed display.
            for (var entry : missing) {
                if (level.getBlockState(entry.pos()) != entry.state()) {
                    return false;
                }
                if (entry.state().is(ModBlocks.AE_MULTIBLOCK_DISPLAY.get())
                        && level.getBlockEntity(entry.pos()) instanceof MultiblockDisplayBlockEntity display) {
                    display.setOwner(player);
                }
            }
            committed = true;
            return true;
        } catch (RuntimeException error) {
            ZendeTor.LOGGER.warn("Could not place display multiblock at {}", origin, error);
            return false;
        } finally {
            // Roll back partially placed blocks when the structure was not committed
            if (!committed) {
                // Undoes placements in reverse order. A position is restored only if it still
                // holds the placed block, so later replacements are left alone.
                for (var cell : placed.reversed()) {
                    if (level.getBlockState(cell.pos()).is(cell.state().getBlock())) {
                        level.setBlock(cell.pos(), cell.before(), flags);
                    }
                }
            }
        }
    }
}
