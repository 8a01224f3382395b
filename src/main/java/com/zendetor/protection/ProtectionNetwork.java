/*
 * Defines three payloads with their server-side handling. The server pushes State to a player when
 * their protection availability or dimension changes. The client sends Query for a block and gets
 * back Reply with a verdict. Per-player server state lives in two weak maps that are cleared on
 * logout and on server stop. The client side hooks in through bindClient, and its consumers do
 * nothing until it is called. register must run during payload registration so the codecs and
 * handlers exist before any packet is sent.
 */
package com.zendetor.protection;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class ProtectionNetwork {
	/**
	 * Stores the last Active sent to each player, so State goes out only when it differs.
	 */
	private static final Map<ServerPlayer, Active> ENABLED = new WeakHashMap<>();
	/**
	 * Stores the game time of each player's most recent query. It is written even when that query
	 * is dropped.
	 */
	private static final Map<ServerPlayer, Long> LAST_QUERY = new WeakHashMap<>();
	/**
	 * No-op defaults mean that packets arriving before bindClient are ignored rather than failing.
	 */
	private static Consumer<State> clientState = ignored -> {
	};
	private static Consumer<Reply> clientReply = ignored -> {
	};

	private ProtectionNetwork() {
	}

	private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> type(String path) {
		// Every payload id shares this namespace and differs only by path.
		return new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ae2mm", path));
	}

	public static void bindClient(Consumer<State> state, Consumer<Reply> reply) {
		clientState = state;
		clientReply = reply;
	}

	public static void register(RegisterPayloadHandlersEvent event) {
		// "1" is the payload protocol version passed to the registrar.
		PayloadRegistrar registrar = event.registrar("1");
		registrar.playToClient(State.TYPE, State.CODEC, (packet, context) -> clientState.accept(packet));
		registrar.playToClient(Reply.TYPE, Reply.CODEC, (packet, context) -> clientReply.accept(packet));
		registrar.playToServer(Query.TYPE, Query.CODEC, ProtectionNetwork::query);
	}

	public static void tick(PlayerTickEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer player))
			return;
		var enabled = ProtectionService.hasProtection(player);
		var current = new Active(enabled, player.serverLevel().dimension().location());
		var previous = ENABLED.put(player, current);
		// On a player's first tick, previous is null, so State is always sent once. After that, a
		// dimension change also triggers a send even when enabled is unchanged.
		if (!current.equals(previous))
			PacketDistributor.sendToPlayer(player, new State(enabled));
	}

	public static Reply evaluate(ServerPlayer player, Query query) {
		var enabled = ProtectionService.hasProtection(player);
		// A position counts as denied only if protection is active, the query is for the player's
		// current dimension and shouldProtect agrees. A query for another dimension always gets
		// false.
		var denied = enabled
				&& player.serverLevel().dimension().location().equals(query.dimension)
				&& ProtectionService.shouldProtect(player, query.pos);
		// The sequence, dimension and position are echoed back so the client can match the reply
		// to its pending query.
		return new Reply(query.sequence, query.dimension, query.pos, enabled, denied);
	}

	private static void query(Query query, IPayloadContext context) {
		if (context.player() instanceof ServerPlayer player) {
			var now = player.serverLevel().getGameTime();
			// At most one answered query per player per game tick
			var previous = LAST_QUERY.put(player, now);
			if (previous != null && previous == now)
				return;
			context.reply(evaluate(player, query));
		}
	}

	public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			ENABLED.remove(player);
			LAST_QUERY.remove(player);
		}
	}

	public static void stopped(ServerStoppedEvent event) {
		ENABLED.clear();
		LAST_QUERY.clear();
	}

	/**
	 * Pairs the enabled flag with the dimension so that a change to either one counts as a new
	 * state.
	 */
	private record Active(boolean enabled, ResourceLocation dimension) {
	}

	public record State(boolean enabled) implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<State> TYPE = ProtectionNetwork.type("protection_state");
		public static final StreamCodec<FriendlyByteBuf, State> CODEC = StreamCodec.of(
				(buf, value) -> buf.writeBoolean(value.enabled),
				buf -> new State(buf.readBoolean()));

		@Override
		public Type<State> type() {
			return TYPE;
		}
	}

	public record Query(int sequence, ResourceLocation dimension, BlockPos pos) implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<Query> TYPE = ProtectionNetwork.type("protection_query");
		public static final StreamCodec<FriendlyByteBuf, Query> CODEC = StreamCodec.of(
				(buf, value) -> {
					// The writer and reader must handle the fields in the same order.
					buf.writeVarInt(value.sequence);
					buf.writeResourceLocation(value.dimension);
					buf.writeBlockPos(value.pos);
				},
				buf -> new Query(buf.readVarInt(), buf.readResourceLocation(), buf.readBlockPos()));

		@Override
		public Type<Query> type() {
			return TYPE;
		}
	}

	public record Reply(int sequence, ResourceLocation dimension, BlockPos pos, boolean enabled, boolean denied)
			implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<Reply> TYPE = ProtectionNetwork.type("protection_reply");
		public static final StreamCodec<FriendlyByteBuf, Reply> CODEC = StreamCodec.of(
				(buf, value) -> {
					buf.writeVarInt(value.sequence);
					buf.writeResourceLocation(value.dimension);
					buf.writeBlockPos(value.pos);
					buf.writeBoolean(value.enabled);
					buf.writeBoolean(value.denied);
				},
				buf -> new Reply(buf.readVarInt(), buf.readResourceLocation(), buf.readBlockPos(), buf.readBoolean(), buf.readBoolean()));

		@Override
		public Type<Reply> type() {
			return TYPE;
		}
	}
}
