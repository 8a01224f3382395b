/*
 * Shared helpers that every job test uses to act on the loaded host's server and level. host()
 * calls HostExample.load on each use, and level() and the server come from it. A test usually
 * calls place, then power, then use or click, then tick to advance the server. power depends on
 * place's extra tick, because the machine's grid node must already exist. freeSpot and item are
 * synchronized because they change static state that all tests share.
 */
package com.zendetor;

import appeng.api.config.Actionable;
import appeng.api.networking.IGrid;
import appeng.api.networking.energy.IAEPowerStorage;
import appeng.me.helpers.IGridConnectedBlockEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.HostExample;

/** The loaded mod's level, where a job's test places a machine as a player would, powers its grid and ticks. */
public final class TestWorld {
    /**
     * The number of spots handed out so far; it only grows, so no two calls to freeSpot return the
     * same position.
     */
    private static int spots;

    private TestWorld() {
    }

    public static HostExample.Host host() {
        return HostExample.load();
    }

    public static ServerLevel level() {
        return host().level();
    }

    /** A new player who has joined the server. */
    public static ServerPlayer player() {
        // A random UUID keeps each new player distinct from the players made by other tests.
        var player = new ServerPlayer(host().server(), level(), "Tester", UUID.randomUUID());
        // The player is added to the server's player list, as a log-in would add it.
        host().server().getPlayerList().placeNewPlayer(player);
        return player;
    }

    /** A spot of its own for each test, far from the machines of the others. */
    public static synchronized BlockPos freeSpot() {
        // The counter is raised first and both coordinates use the new value: the first call gives
        // (64, 64, 64), the second (128, 64, 128).
        return new BlockPos(64 * ++spots, 64, 64 * spots);
    }

    /**
     * Places the ae2mm block as the owner would (state for placement, then setPlacedBy), and
     * ticks once, so that the machine's grid node is made.
     */
    @SuppressWarnings("unchecked")
    public static <T extends BlockEntity> T place(String id, BlockPos pos, ServerPlayer owner) {
        // The block is looked up under the mod's own namespace, so id is a path such as
        // "ae_hammer".
        Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath(ZendeTor.MOD_ID, id));
        var state = block.defaultBlockState();
        level().setBlockAndUpdate(pos, state);
        // setPlacedBy is called as a hand placement would call it, with the owner and a stack of
        // the block's own item.
        block.setPlacedBy(level(), pos, state, owner, new ItemStack(block));
        tick(1);
        // The cast is unchecked, so a wrong declared type fails with ClassCastException only at
        // the caller's assignment.
        return (T) level().getBlockEntity(pos);
    }

    /** The player steps onto the block and right-clicks its top with the main hand (a machine opens its menu). */
    public static InteractionResult use(ServerPlayer player, BlockPos pos) {
        // The player is moved onto the centre of the block's top so the click comes from within
        // reach.
        player.moveTo(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5);
        return click(player, InteractionHand.MAIN_HAND, pos, Direction.UP);
    }

    /** The player right-clicks the block's face with the hand, as the game hands the click to the player's game mode. */
    public static InteractionResult click(ServerPlayer player, InteractionHand hand, BlockPos pos, Direction face) {
        // The hit is at the block's centre on the given face, with the inside flag false.
        return player.gameMode.useItemOn(player, level(), player.getItemInHand(hand), hand,
                new BlockHitResult(Vec3.atCenterOf(pos), face, pos, false));
    }

    /** Puts AE energy into the grid of the machine's node and returns that grid. */
    public static IGrid power(BlockEntity machine, double energy) {
        // The cast needs the machine to be an AE2 grid-connected block entity with a node that
        // place has already made.
        IGrid grid = ((IGridConnectedBlockEntity) machine).getMainNode().getGrid();
        // MODULATE stores the energy instead of only simulating the injection.
        grid.getEnergyService().injectPower(energy, Actionable.MODULATE);
        return grid;
    }

    /** The AE left in the machine's grid plus its own buffer: what power() gave, less what the machine paid. */
    public static double energyLeft(BlockEntity machine) {
        IGrid grid = ((IGridConnectedBlockEntity) machine).getMainNode().getGrid();
        // The sum counts energy the machine has drawn into its own buffer, so it only drops by
        // what the machine actually spent.
        return grid.getEnergyService().getStoredPower() + ((IAEPowerStorage) machine).getAECurrentPower();
    }

    /** Another mod's item that a job looks up by id ("ns:path"): registered as a plain item the first time. */
    public static synchronized Item item(String id) {
        var location = ResourceLocation.parse(id);
        // An item that is already registered, by a loaded mod or an earlier call, is returned;
        // only a missing id is registered as a plain item.
        return BuiltInRegistries.ITEM.getOptional(location)
                .orElseGet(() -> Registry.register(BuiltInRegistries.ITEM, location, new Item(new Item.Properties())));
    }

    /** The started client's copy of the menu its player has open on the server, as the server sent it. */
    @SuppressWarnings("unchecked")
    public static <M extends AbstractContainerMenu> M clientMenu() {
        // The cast is unchecked; the caller names the menu type it expects the client to have
        // open.
        return (M) HostExample.loadClient().localPlayer().containerMenu;
    }

    public static void tick(int ticks) {
        // Each pass runs one full server tick.
        for (int i = 0; i < ticks; i++) host().server().tickServer();
    }
}
