// Stand-in for Mekanism's IBlockSecurityUtils: whether a player may use a secured block.
package mekanism.api.security;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public interface IBlockSecurityUtils {
    IBlockSecurityUtils INSTANCE = new IBlockSecurityUtils() {
    };

    /** Unowned and public blocks are open to all; private and trusted ones to their owner. */
    default boolean canAccess(Player player, Level level, BlockPos pos) {
        if (!(level.getBlockEntity(pos) instanceof ISecurityObject secured)
                || secured.getOwnerUUID() == null || secured.getSecurityMode() == SecurityMode.PUBLIC) {
            return true;
        }
        // TRUSTED is handled like PRIVATE here, so only the owner gets through, unlike Mekanism,
        // where players on the owner's trusted list may also use the block.
        return player != null && secured.getOwnerUUID().equals(player.getUUID());
    }

    default boolean canAccessOrDisplayError(Player player, Level level, BlockPos pos) {
        boolean allowed = canAccess(player, level, pos);
        if (!allowed && player != null) {
            player.displayClientMessage(Component.translatable("gui.mekanism.noAccessDesc"), true);
        }
        return allowed;
    }
}
