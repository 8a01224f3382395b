// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection; sent packets are kept in order and
// reach the started client when it is this player's, chat lines are handled.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ServerboundChatPacket;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ServerChatEvent;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final List<Packet<?>> sent = new ArrayList<>();

    public ServerGamePacketListenerImpl(ServerPlayer player) { this.player = player; }

    /** Keeps the packet; the started client handles it at once when this is its player. */
    @SuppressWarnings("unchecked")
    public void send(Packet<?> packet) {
        sent.add(packet);
        ClientPacketListener client = player.client();
        // The client handles the packet at once on the calling thread, unlike Minecraft, where
        // packets cross the network and are handled on the client's own thread.
        if (client != null) ((Packet<ClientGamePacketListener>) packet).handle(client);
    }

    /** The player's chat line: ServerChatEvent first; unless it was cancelled, the message goes to every player. */
    public void handleChat(ServerboundChatPacket packet) {
        ServerChatEvent event = NeoForge.EVENT_BUS.post(new ServerChatEvent(player, packet.message(), Component.literal(packet.message())));
        if (!event.isCanceled()) player.server.getPlayerList().broadcastChatMessage(event.getMessage(), player);
    }

    /** The packets sent to this player so far, oldest first. */
    public List<Packet<?>> sentPackets() { return sent; }
}
