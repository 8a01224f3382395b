// Stand-in for Minecraft's ServerPlayerGameMode: a player's game mode, right clicks on blocks, the start of breaking and block breaking.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameType = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) { this.player = player; }

    public GameType getGameModeForPlayer() { return gameType; }

    public boolean changeGameModeForPlayer(GameType type) {
        if (type == gameType) return false;
        gameType = type;
        type.updatePlayerAbilities(player.getAbilities());
        return true;
    }

    public boolean isCreative() { return gameType.isCreative(); }

    /**
     * A right click on a block with a hand. RightClickBlock first: cancelled, the click answers its
     * cancellation result. Then the block's use, with the main hand only, unless a sneaking player
     * holds an item (a listener's use-block result overrides that); no block here uses the held item
     * itself, so the block's use is its use without the item. When the block did not take the click,
     * the held item's useOn (unless a listener denied the item).
     */
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hitResult) {
        BlockPos pos = hitResult.getBlockPos();
        PlayerInteractEvent.RightClickBlock event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, hand, pos, hitResult));
        if (event.isCanceled()) return event.getCancellationResult();
        // There is no spectator case here, unlike Minecraft, where a spectator's click can only
        // open a block's menu.
        boolean holding = !player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty();
        boolean skipBlock = player.isShiftKeyDown() && holding;
        if ((event.getUseBlock().isTrue() || event.getUseBlock().isDefault() && !skipBlock) && hand == InteractionHand.MAIN_HAND) {
            InteractionResult result = level.getBlockState(pos).useWithoutItem(level, player, hitResult);
            if (result.consumesAction()) return result;
        }
        if (event.getUseItem().isFalse() || stack.isEmpty() && !event.getUseItem().isTrue()) return InteractionResult.PASS;
        // A creative player's stack count is not restored afterwards, unlike Minecraft, which
        // keeps it unchanged in creative.
        return stack.useOn(new UseOnContext(level, player, hand, stack, hitResult));
    }

    /**
     * The start of breaking a block (a left click; digging over time is not modelled):
     * LeftClickBlock first, and a cancelled click ends here. Within reach, a creative player breaks
     * the block at once; a survival player's dig only starts, so nothing breaks yet.
     */
    public void handleBlockBreakAction(BlockPos pos, Direction face) {
        PlayerInteractEvent.LeftClickBlock event = NeoForge.EVENT_BUS.post(
                new PlayerInteractEvent.LeftClickBlock(player, pos, face, PlayerInteractEvent.LeftClickBlock.Action.START));
        if (event.isCanceled() || !player.canInteractWithBlock(pos, 1.0) || !player.level().mayInteract(player, pos)) return;
        // A survival click never breaks a block here, even one that Minecraft breaks on the first
        // click because its destroy progress reaches a full break at once.
        if (isCreative()) destroyBlock(pos);
    }

    /**
     * Breaks the block as the player: BreakEvent first (cancelled leaves the block), then the block
     * is removed (its onRemove runs) and, outside creative and when HarvestCheck allows, the
     * block's loot drops with the held tool. The block's destroy speed is not looked at here (only
     * digging needs it), so a dismantle through this breaks even a block that cannot be dug.
     */
    public boolean destroyBlock(BlockPos pos) {
        ServerLevel level = player.serverLevel();
        BlockState state = level.getBlockState(pos);
        if (state.isAir() || gameType == GameType.SPECTATOR) return false;
        BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(level, pos, state, player);
        NeoForge.EVENT_BUS.post(event);
        if (event.isCanceled()) return false;
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (isCreative()) return level.removeBlock(pos, false);
        PlayerEvent.HarvestCheck check = new PlayerEvent.HarvestCheck(player, state, level, pos);
        NeoForge.EVENT_BUS.post(check);
        ItemStack tool = player.getMainHandItem().copy();
        // The block's playerWillDestroy and playerDestroy and the tool's mineBlock are not called,
        // so the tool takes no damage, unlike Minecraft's destroyBlock.
        boolean removed = level.removeBlock(pos, false);
        if (removed && check.canHarvest()) Block.dropResources(state, level, pos, blockEntity, player, tool);
        return removed;
    }
}
