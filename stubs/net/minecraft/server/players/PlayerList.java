// Stand-in for Minecraft's PlayerList: the players on the server and the chat they share.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    public MinecraftServer getServer() { return server; }

    public List<ServerPlayer> getPlayers() { return players; }

    public ServerPlayer getPlayer(UUID uuid) {
        for (ServerPlayer player : players) if (player.getUUID().equals(uuid)) return player;
        return null;
    }

    /** A player's chat message, shown to every player as "<sender> message". */
    public void broadcastChatMessage(Component message, ServerPlayer sender) {
        // Each player gets this as a system message, while Minecraft sends a player chat message
        // bound to a chat type.
        Component line = Component.translatable("chat.type.text", sender.getDisplayName(), message);
        for (ServerPlayer player : players) player.sendSystemMessage(line);
    }

    /** The player joins: added to the list, gets its level's chunks, then PlayerLoggedInEvent is posted. */
    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
        player.serverLevel().getChunkSource().sendChunks(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** The player leaves: PlayerLoggedOutEvent is posted, the open menu closes and the player is removed. */
    public void remove(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        player.closeContainer();
        players.remove(player);
    }
}
