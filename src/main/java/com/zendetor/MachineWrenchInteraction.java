/*
 * Lets a sneaking player holding a wrench break one of this mod's machines with one right click
 * and still get its drop. rightClick filters the event and redirects a click on a lightning rod
 * attached to a world interaction machine to the machine below. It then checks build and
 * interaction permissions. Finally it has the server player's game mode destroy the block while a
 * thread-local target is set. harvest reads that target and forces the block to count as
 * harvestable, but only when player, level, position and block all match. The target exists only
 * while destroyBlock runs.
 */
package com.zendetor;

import appeng.util.InteractionUtil;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.ItemAbility;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

final class MachineWrenchInteraction {
    private static final ItemAbility WRENCH = ItemAbility.get("wrench");
    private static final ItemAbility WRENCH_DISMANTLE = ItemAbility.get("wrench_dismantle");

    // Block currently being dismantled with a wrench on this thread, so the harvest check lets it drop.
    private static final ThreadLocal<Target> DISMANTLING = new ThreadLocal<>();

    private MachineWrenchInteraction() {
    }

    /**
     * Empty stacks never count. Otherwise, passing AE's disassemble test or supporting either item
     * ability is enough.
     */
    static boolean isWrench(ItemStack stack) {
        return !stack.isEmpty()
                && (InteractionUtil.canWrenchDisassemble(stack)
                || stack.canPerformAction(WRENCH)
                || stack.canPerformAction(WRENCH_DISMANTLE));
    }

    static void rightClick(PlayerInteractEvent.RightClickBlock event) {
        var player = event.getEntity();
        var level = event.getLevel();
        var wrench = event.getItemStack();
        // An off-hand wrench counts only when the main hand is empty. This keeps it from acting
        // while another item is held in the main hand.
        if (event.isCanceled()
                || !player.isShiftKeyDown()
                || player.isSpectator()
                || event.getHand() == InteractionHand.OFF_HAND && !player.getMainHandItem().isEmpty()
                || !isWrench(wrench)) {
            return;
        }

        var hit = event.getPos();
        // Unloaded chunks return without cancelling, so the event continues to other handlers
        // unchanged.
        if (!level.hasChunkAt(hit)) {
            return;
        }

        var pos = hit;
        var state = level.getBlockState(hit);
        // A lightning rod attached to a world interaction machine dismantles the machine below it.
        if (state.is(Blocks.LIGHTNING_ROD) && WorldInteractionBlock.attached(level, hit)) {
            pos = hit.below();
            state = level.getBlockState(pos);
        }
        // Non-machine blocks also return without cancelling, so a wrench keeps its normal
        // behaviour on them.
        if (!ModBlocks.isMachine(state.getBlock())) {
            return;
        }

        // Permissions are checked at both the clicked position and the machine position, because
        // they differ when a rod was clicked. A world interaction machine with an attached rod
        // also needs permission at the rod above, since breaking the machine affects it. Any
        // failure cancels the event with FAIL.
        if (event.getUseBlock().isFalse()
                || event.getUseItem().isFalse()
                || !player.getAbilities().mayBuild
                || !level.getWorldBorder().isWithinBounds(pos)
                || !level.mayInteract(player, hit)
                || !player.mayUseItemAt(hit, event.getFace(), wrench)
                || !level.mayInteract(player, pos)
                || state.getBlock() instanceof WorldInteractionBlock
                && state.getValue(WorldInteractionBlock.ROD)
                && WorldInteractionBlock.attached(level, pos.above())
                && !level.mayInteract(player, pos.above())) {
            event.setCancellationResult(InteractionResult.FAIL);
            event.setCanceled(true);
            return;
        }

        var result = InteractionResult.sidedSuccess(level.isClientSide);
        // Only the server destroys the block. The client keeps the sided success result and
        // cancels the event the same way.
        if (player instanceof ServerPlayer serverPlayer && !level.isClientSide) {
            // The outer target is saved and restored in finally, so a nested dismantle on the same
            // thread does not wipe it. When there was no outer target, the slot is removed instead
            // of left holding a stale value.
            var previous = DISMANTLING.get();
            DISMANTLING.set(new Target(serverPlayer, level, pos.immutable(), state.getBlock()));
            try {
                // destroyBlock returning true still counts as failure if the same block is present
                // afterwards, meaning nothing was actually removed.
                if (!serverPlayer.gameMode.destroyBlock(pos)
                        || level.getBlockState(pos).getBlock() == state.getBlock()) {
                    result = InteractionResult.FAIL;
                }
            } finally {
                if (previous == null) {
                    DISMANTLING.remove();
                } else {
                    DISMANTLING.set(previous);
                }
            }
        }

        event.setCancellationResult(result);
        event.setCanceled(true);
    }

    /**
     * This can only raise canHarvest to true and never lowers it, so ordinary harvest checks are
     * left as they were. Identity comparison on player, level and block ties the override to the
     * exact dismantle in progress.
     */
    static void harvest(PlayerEvent.HarvestCheck event) {
        var target = DISMANTLING.get();
        if (target != null
                && target.player() == event.getEntity()
                && target.level() == event.getLevel()
                && target.pos().equals(event.getPos())
                && target.block() == event.getTargetBlock().getBlock()) {
            event.setCanHarvest(true);
        }
    }

    private record Target(
            ServerPlayer player,
            Level level,
            BlockPos pos,
            Block block
    ) {
    }
}
