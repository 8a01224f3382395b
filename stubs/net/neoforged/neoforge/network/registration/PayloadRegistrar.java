// Stand-in for NeoForge's PayloadRegistrar: records, per payload type, its codec, handler and direction.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    /** A registered payload type; the handler for a direction is null when the payload may not go that way. */
    public record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type, String version,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> toServer, IPayloadHandler<T> toClient) {
    }

    /**
     * One static map holds every registration for the life of the JVM and takes new entries at any
     * time, whereas NeoForge refuses registrations once its registration phase is over.
     */
    private static final Map<ResourceLocation, Registration<?>> REGISTRATIONS = new ConcurrentHashMap<>();

    private final String version;

    public PayloadRegistrar(String version) {
        // The version is only stored and never compared, whereas NeoForge checks payload versions
        // against the other side when connecting.
        this.version = version;
    }

    /** The registration of a payload id, or null; used by PacketDistributor to deliver payloads. */
    public static Registration<?> registration(ResourceLocation id) {
        return REGISTRATIONS.get(id);
    }

    /** The ids of every registered payload type. */
    public static java.util.Set<ResourceLocation> registeredIds() {
        return java.util.Set.copyOf(REGISTRATIONS.keySet());
    }

    public PayloadRegistrar versioned(String version) {
        return new PayloadRegistrar(version);
    }

    /** Optional payloads may be missing on the other side; with both sides in one process that changes nothing. */
    public PayloadRegistrar optional() {
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(new Registration<>(type, version, codec, handler, null));
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(new Registration<>(type, version, codec, null, handler));
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playBidirectional(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(new Registration<>(type, version, codec, handler, handler));
    }

    private PayloadRegistrar add(Registration<?> registration) {
        if (REGISTRATIONS.putIfAbsent(registration.type().id(), registration) != null)
            throw new IllegalStateException("Payload " + registration.type().id() + " is already registered");
        return this;
    }
}
