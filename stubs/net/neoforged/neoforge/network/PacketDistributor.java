// Stand-in for NeoForge's PacketDistributor: sends payloads by encoding and decoding them and calling the handler at once.
package net.neoforged.neoforge.network;


import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PacketDistributor {
    /** The player that sendToServer sends as (the "client player"); set by the host or a test. */
    public static Player clientPlayer;

    private PacketDistributor() {
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Player sender = clientPlayer;
        // NeoForge sends over the client's connection; here nothing can be sent until clientPlayer
        // has been set.
        if (sender == null) throw new IllegalStateException("No client player set for sendToServer");
        deliver(sender, payload, true);
        for (CustomPacketPayload next : payloads) deliver(sender, next, true);
    }

    /** Only the started client's own player has a client here; payloads to other players go nowhere. */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        LocalPlayer local = Minecraft.getInstance().player;
        if (local == null || !local.getUUID().equals(player.getUUID())) return;
        deliver(player, payload, false);
        for (CustomPacketPayload next : payloads) deliver(player, next, false);
    }

    /** Encodes with the registered codec into a fresh buffer, decodes, and hands the copy to the handler for that side. */
    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(Player player, CustomPacketPayload payload, boolean toServer) {
        PayloadRegistrar.Registration<T> registration = (PayloadRegistrar.Registration<T>) PayloadRegistrar.registration(payload.type().id());
        if (registration == null) throw new IllegalStateException("Payload " + payload.type().id() + " is not registered");
        IPayloadHandler<T> handler = toServer ? registration.toServer() : registration.toClient();
        if (handler == null)
            throw new IllegalStateException("Payload " + payload.type().id() + " may not be sent to the " + (toServer ? "server" : "client"));
        StreamCodec<? super RegistryFriendlyByteBuf, T> codec = registration.codec();
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(new FriendlyByteBuf(), player.level().registryAccess());
        codec.encode(buffer, (T) payload);
        T received = codec.decode(buffer);
        // The handler runs at once on the calling thread and in the same process, whereas NeoForge
        // hands the payload to the receiving side's network handling.
        handler.handle(received, new Context(toServer ? player : receiver(player), player, toServer));
    }

    /** On the client a payload reaches the client's own player when the started client is that player; else the given one. */
    private static Player receiver(Player player) {
        LocalPlayer local = Minecraft.getInstance().player;
        return local != null && local.getUUID().equals(player.getUUID()) ? local : player;
    }

    private record Context(Player player, Player serverPlayer, boolean toServer) implements IPayloadContext {
        @Override
        public void reply(CustomPacketPayload payload) {
            deliver(serverPlayer, payload, !toServer);
        }
    }
}
