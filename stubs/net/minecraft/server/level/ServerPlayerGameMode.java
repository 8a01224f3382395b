// Stand-in for Minecraft's ServerPlayerGameMode: a player's game mode and block breaking.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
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
     * Breaks the block as the player: BreakEvent first (cancelled leaves the block), then the block
     * is removed (its onRemove runs) and, outside creative and when HarvestCheck allows, the
     * block's loot drops with the held tool.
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
        boolean removed = level.removeBlock(pos, false);
        if (removed && check.canHarvest()) Block.dropResources(state, level, pos, blockEntity, player, tool);
        return removed;
    }
}
