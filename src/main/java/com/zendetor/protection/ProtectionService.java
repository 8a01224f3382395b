/*
 * Tracks protection block entities for each running server and uses the ones a player owns to
 * cancel or redirect that player's breaking of containers. A left click or break is cancelled when
 * a protecting host's threshold is exceeded. For collecting hosts, breakingScope wraps the break
 * in a thread-local Scope, and breaking picks a host that can hold the expected items.
 * captureStack and captureEntity then divert drops near the block into that scope, and the host
 * retains them once the break returns.
 */
package com.zendetor.protection;

import appeng.api.stacks.AEItemKey;

import com.zendetor.AEContainerProtectionBlockEntity;

import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockDestructionPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

public final class ProtectionService {
	/**
	 * Weak keys let a stopped server's entry be collected; each identity set matches hosts by
	 * instance rather than equals.
	 */
	private static final Map<MinecraftServer, Set<AEContainerProtectionBlockEntity>> HOSTS = new WeakHashMap<>();
	private static final ThreadLocal<Scope> CURRENT = new ThreadLocal<>();

	private ProtectionService() {
	}

	public static void register(MinecraftServer server, AEContainerProtectionBlockEntity host) {
		HOSTS.computeIfAbsent(server, ignored -> Collections.newSetFromMap(new IdentityHashMap<>())).add(host);
	}

	public static void remove(MinecraftServer server, AEContainerProtectionBlockEntity host) {
		Set<AEContainerProtectionBlockEntity> hosts = HOSTS.get(server);
		if (hosts != null) {
			hosts.remove(host);
			if (hosts.isEmpty()) {
				HOSTS.remove(server);
			}
		}
	}

	public static void stopped(ServerStoppedEvent event) {
		HOSTS.remove(event.getServer());
		CURRENT.remove();
	}

	/**
	 * Prunes removed or level-less hosts from the shared set first, so later calls see only live
	 * ones; sorting by dimension id then packed position fixes which collector breaking tries
	 * first.
	 */
	public static List<AEContainerProtectionBlockEntity> active(ServerPlayer player) {
		Set<AEContainerProtectionBlockEntity> hosts = HOSTS.get(player.getServer());
		if (hosts == null) {
			return List.of();
		}
		hosts.removeIf(host -> host.isRemoved() || host.getLevel() == null);
		return hosts.stream()
				.filter(host -> player.getUUID().equals(host.owner()) && host.operational())
				.sorted(Comparator.comparing((AEContainerProtectionBlockEntity host) -> host.getLevel().dimension()
						.location().toString()).thenComparingLong(host -> host.getBlockPos().asLong()))
				.toList();
	}

	/**
	 * Strictly greater: with threshold 64, a count of 64 is unprotected and 65 is protected.
	 */
	public static boolean protectedCount(long count, long threshold) {
		return count > threshold;
	}

	public static void leftClick(PlayerInteractEvent.LeftClickBlock event) {
		if (event.isCanceled() || event.getAction() != PlayerInteractEvent.LeftClickBlock.Action.START
				|| !(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}
		var level = player.serverLevel();
		var pos = event.getPos();
		if (!player.canInteractWithBlock(pos, 1.0D) || !level.hasChunkAt(pos)) {
			return;
		}
		if (!shouldProtect(player, pos)) {
			return;
		}
		event.setCanceled(true);
		// The client already shows the hit, so the real block state is resent, the crack overlay
		// is cleared with progress -1, and the block entity packet restores its client-side
		// contents.
		player.connection.send(new ClientboundBlockUpdatePacket(pos, level.getBlockState(pos)));
		player.connection.send(new ClientboundBlockDestructionPacket(player.getId(), pos, -1));
		var blockEntity = level.getBlockEntity(pos);
		if (blockEntity != null) {
			Packet<ClientGamePacketListener> update = blockEntity.getUpdatePacket();
			if (update != null) {
				player.connection.send(update);
			}
		}
	}

	public static boolean hasProtection(ServerPlayer player) {
		return active(player).stream().anyMatch(AEContainerProtectionBlockEntity::protection);
	}

	public static boolean shouldProtect(ServerPlayer player, BlockPos pos) {
		var level = player.serverLevel();
		if (!player.canInteractWithBlock(pos, 1.0D) || !level.hasChunkAt(pos)) {
			return false;
		}
		var hosts = active(player).stream().filter(AEContainerProtectionBlockEntity::protection).toList();
		if (hosts.isEmpty()) {
			return false;
		}
		// A failed inventory read counts as protected rather than open.
		try {
			var view = ProtectionInventory.read(level, pos, true);
			return view.container() && protects(hosts, view.count());
		} catch (RuntimeException e) {
			return true;
		}
	}

	private static boolean protects(List<AEContainerProtectionBlockEntity> hosts, long count) {
		return hosts.stream().anyMatch(host -> host.protection()
				&& protectedCount(count, host.threshold()));
	}

	public static void breaking(BlockEvent.BreakEvent event) {
		if (event.isCanceled() || !(event.getPlayer() instanceof ServerPlayer player)) {
			return;
		}
		var hosts = active(player);
		if (hosts.isEmpty()) {
			return;
		}
		var level = player.serverLevel();
		ProtectionInventory.View view;
		try {
			view = ProtectionInventory.read(level, event.getPos(), true);
		} catch (RuntimeException e) {
			event.setCanceled(true);
			return;
		}
		if (!view.container()) {
			return;
		}
		long count = view.count();
		// Protection outranks collection: any exceeded protecting threshold cancels before
		// collectors are considered.
		if (protects(hosts, count)) {
			event.setCanceled(true);
			return;
		}
		var collectors = hosts.stream()
				.filter(host -> !host.protection() && host.collect())
				.toList();
		if (collectors.isEmpty()) {
			return;
		}
		var scope = CURRENT.get();
		// Collection needs the break to run inside breakingScope for this same player and
		// position; any other path cancels the break.
		if (scope == null || scope.player != player || !scope.pos.equals(event.getPos())) {
			event.setCanceled(true);
			return;
		}
		try {
			var expected = new LinkedHashMap<AEItemKey, Long>();
			// Creative players and blocks the held tool cannot harvest yield no drops, so then
			// only the inventory is expected.
			var drops = !player.isCreative()
					&& event.getState().canHarvestBlock(level, event.getPos(), player)
					? Block.getDrops(event.getState(), level, event.getPos(), level.getBlockEntity(event.getPos()),
							player, player.getMainHandItem().copy())
					: List.<ItemStack>of();
			drops.forEach(stack -> ProtectionInventory.add(expected, stack));
			var inventory = ProtectionInventory.read(level, event.getPos(), false).items();
			// Sums the contents carried on the drops themselves; an overflow in multiplyExact or
			// addExact falls into the catch and cancels the break.
			var sealed = new LinkedHashMap<AEItemKey, Long>();
			for (var drop : drops) {
				var contents = drop.get(DataComponents.CONTAINER);
				if (contents == null) {
					continue;
				}
				for (var item : contents.nonEmptyItems()) {
					long amount = Math.multiplyExact((long) item.getCount(), drop.getCount());
					sealed.merge(AEItemKey.of(item), amount, Math::addExact);
				}
			}
			// If the drops already carry exactly the block's inventory, adding it again would
			// count it twice; otherwise the inventory is expected as separate items.
			if (!sealed.equals(inventory)) {
				inventory.forEach((key, amount) -> expected.merge(key, amount, Math::addExact));
			}
			for (var host : collectors) {
				if (host.fits(expected)) {
					scope.host = host;
					return;
				}
			}
		} catch (RuntimeException ignored) {
		}
		event.setCanceled(true);
	}

	/**
	 * Saving and restoring the previous scope keeps nested breaks on this thread apart; captured
	 * items reach the host only after the original break has run.
	 */
	public static boolean breakingScope(ServerPlayer player, BlockPos pos, BooleanSupplier original) {
		var previous = CURRENT.get();
		var scope = new Scope(player, pos.immutable());
		CURRENT.set(scope);
		try {
			return original.getAsBoolean();
		} finally {
			if (previous == null) {
				CURRENT.remove();
			} else {
				CURRENT.set(previous);
			}
			if (scope.host != null && !scope.items.isEmpty()) {
				scope.host.retain(scope.items);
			}
		}
	}

	public static boolean captureStack(Level level, double x, double y, double z, ItemStack stack) {
		var scope = CURRENT.get();
		if (!matches(scope, level, x, y, z)) {
			return false;
		}
		ProtectionInventory.add(scope.items, stack);
		// Zeroing the caller's stack stops it from also spawning the items now recorded in the
		// scope.
		stack.setCount(0);
		return true;
	}

	public static boolean captureEntity(ServerLevel level, Entity entity) {
		if (!(entity instanceof ItemEntity item)) {
			return false;
		}
		var scope = CURRENT.get();
		if (!matches(scope, level, entity.getX(), entity.getY(), entity.getZ())) {
			return false;
		}
		ProtectionInventory.add(scope.items, item.getItem());
		return true;
	}

	/**
	 * For a block at x 10, x from 9.0 to 12.0 matches, and likewise for y and z; a scope without a
	 * host captures nothing.
	 */
	private static boolean matches(Scope scope, Level level, double x, double y, double z) {
		return scope != null && scope.host != null && level == scope.player.serverLevel()
				&& x >= scope.pos.getX() - 1 && x <= scope.pos.getX() + 2
				&& y >= scope.pos.getY() - 1 && y <= scope.pos.getY() + 2
				&& z >= scope.pos.getZ() - 1 && z <= scope.pos.getZ() + 2;
	}

	private static final class Scope {
		final ServerPlayer player;
		final BlockPos pos;
		AEContainerProtectionBlockEntity host;
		final Map<AEItemKey, Long> items = new LinkedHashMap<>();

		Scope(ServerPlayer player, BlockPos pos) {
			this.player = player;
			this.pos = pos;
		}
	}
}
