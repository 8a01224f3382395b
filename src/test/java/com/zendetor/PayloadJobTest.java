/*
 * Sends each of the mod's payload types through PacketDistributor between a linked server player
 * and a client player. It checks that every payload reaches its handler and changes the client
 * copy of the open menu. The second test sends the same menu payloads for another container id, or
 * while no matching menu is open, and expects no change. Handlers for protection state and
 * bookmarks are swapped for recording lists and restored afterwards.
 */
package com.zendetor;

import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;

import com.zendetor.adaptive.CatalyzerSelectionPacket;
import com.zendetor.client.ContainerProtectionClient;
import com.zendetor.client.ResearchJeiBridge;
import com.zendetor.factory.FactoryUpgradeFeedback;
import com.zendetor.occultism.MysticMaterialBookmarks;
import com.zendetor.power.EnergyHubCardFeedback;
import com.zendetor.protection.ProtectionNetwork;
import com.zendetor.sieve.SieveChoicesPacket;
import com.zendetor.tower.TowerTaskDisplay;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.HostExample;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PayloadJobTest {
    /**
     * Every client menu is created with this id. The drop test sends ID + 1 to produce a mismatch.
     */
    private static final int ID = 42;

    /** The client's player has the client's copy of the menu open. */
    private static <M extends AbstractContainerMenu> M open(LocalPlayer player, M clientMenu) {
        // The menu handlers look at the player's open menu, so assigning it here is what lets a
        // payload reach this menu.
        player.containerMenu = clientMenu;
        return clientMenu;
    }

    private static boolean same(List<ItemStack> expected, List<ItemStack> actual) {
        if (expected.size() != actual.size()) return false;
        // Compares position by position with ItemStack.matches, which checks item, count and
        // components, because ItemStack has no value equality.
        for (int i = 0; i < expected.size(); i++) if (!ItemStack.matches(expected.get(i), actual.get(i))) return false;
        return true;
    }

    @Test
    void everyPayloadTypeTravelsThroughPacketDistributorToItsHandler() {
        var client = HostExample.loadClient();
        ServerPlayer player = client.player();
        LocalPlayer local = client.localPlayer();
        var inventory = local.getInventory();
        var stacks = List.of(new ItemStack(Items.GRAVEL, 2), new ItemStack(Items.SAND));
        List<ProtectionNetwork.State> states = new ArrayList<>();
        List<ProtectionNetwork.Reply> replies = new ArrayList<>();
        List<List<ItemStack>> bookmarks = new ArrayList<>();
        // Replaces the client sinks with recorders. The finally block rebinds the normal client
        // handlers, so later tests are not left with these lists.
        ProtectionNetwork.bindClient(states::add, replies::add);
        MysticMaterialBookmarks.bindClient(bookmarks::add);
        try {
            TestWorld.tick(1);
            PacketDistributor.sendToPlayer(player, new ProtectionNetwork.State(true));
            assertEquals(new ProtectionNetwork.State(true), states.getLast());
            var dimension = player.serverLevel().dimension().location();
            var pos = TestWorld.freeSpot();
            PacketDistributor.sendToServer(new ProtectionNetwork.Query(7, dimension, pos));
            var reply = replies.getFirst();
            // The query with id 7 must produce exactly one reply that echoes the id, dimension and
            // position. The enabled flag is taken from the reply itself because the test does not
            // fix it.
            assertEquals(List.of(new ProtectionNetwork.Reply(7, dimension, pos, reply.enabled(), false)), replies);
            PacketDistributor.sendToPlayer(player, new MysticMaterialBookmarks(stacks));
            assertTrue(same(stacks, bookmarks.getFirst()));
        } finally {
            ProtectionNetwork.bindClient(ContainerProtectionClient::state, ContainerProtectionClient::reply);
            MysticMaterialBookmarks.bindClient(ResearchJeiBridge::bookmark);
        }

        var sieve = open(local, ModMenus.AE_SIEVE.get().create(ID, inventory));
        // The selector is requested before the choices arrive. The payload then fills it and marks
        // the second stack as selected.
        sieve.requestSelector();
        PacketDistributor.sendToPlayer(player, new SieveChoicesPacket(ID, stacks, stacks.get(1)));
        assertTrue(sieve.selectorOpen() && same(stacks, sieve.choices()) && sieve.selected(stacks.get(1)));

        var pos = TestWorld.freeSpot();
        var state = ModBlocks.AE_ADAPTIVE_COMPACT_FACTORY.get().defaultBlockState();
        TestWorld.level().setBlockAndUpdate(pos, state);
        TestWorld.tick(1);
        // The factory menu's client constructor reads the block position from this buffer. The
        // block was placed and ticked above so that the position resolves to a machine.
        var opening = new RegistryFriendlyByteBuf(new FriendlyByteBuf(), player.registryAccess());
        opening.writeBlockPos(pos);
        var factory = open(local, ModMenus.AE_ADAPTIVE_COMPACT_FACTORY.get().create(ID, inventory, opening));
        PacketDistributor.sendToPlayer(player, new CatalyzerSelectionPacket(ID, stacks));
        assertTrue(same(stacks, factory.catalyzerChoices()));

        var tower = open(local, ModMenus.AE_IMMERSIVE_TOWER.get().create(ID, inventory));
        var task = new TowerTaskDisplay(ID, "immersiveengineering:crusher/iron", 3, List.of(new GenericStack(AEItemKey.of(Items.IRON_INGOT), 6)));
        PacketDistributor.sendToPlayer(player, task);
        assertEquals(task, tower.task());

        var controller = open(local, ModMenus.AE_FACTORY_CONTROLLER.get().create(ID, inventory));
        var feedback = new FactoryUpgradeFeedback(ID, true, List.<AEKey>of(AEItemKey.of(Items.IRON_BLOCK)));
        PacketDistributor.sendToPlayer(player, feedback);
        assertEquals(feedback, controller.upgradeFeedback());

        var cards = open(local, ModMenus.AE_ENERGY_HUB_CARDS.get().create(ID, inventory));
        var lines = List.<Component>of(Component.translatable("gui.ae2mm.energy_hub.card", 2), Component.literal("ok"));
        PacketDistributor.sendToPlayer(player, new EnergyHubCardFeedback(ID, lines, false));
        assertEquals(lines, cards.feedback());
        // Switching back to the inventory menu keeps these client menus from receiving later
        // payloads.
        local.containerMenu = local.inventoryMenu;
    }

    @Test
    void menuPayloadsForAnotherContainerIdOrAClosedMenuAreDropped() {
        var client = HostExample.loadClient();
        ServerPlayer player = client.player();
        LocalPlayer local = client.localPlayer();
        var inventory = local.getInventory();
        var stacks = List.of(new ItemStack(Items.GRAVEL));

        var sieve = open(local, ModMenus.AE_SIEVE.get().create(ID, inventory));
        // Arrives before the selector is requested, and the later request gets only a mismatched
        // payload, so the selector stays closed.
        PacketDistributor.sendToPlayer(player, new SieveChoicesPacket(ID, stacks, ItemStack.EMPTY));
        sieve.requestSelector();
        PacketDistributor.sendToPlayer(player, new SieveChoicesPacket(ID + 1, stacks, ItemStack.EMPTY));
        assertFalse(sieve.selectorOpen());

        var tower = open(local, ModMenus.AE_IMMERSIVE_TOWER.get().create(ID, inventory));
        PacketDistributor.sendToPlayer(player, new TowerTaskDisplay(ID + 1, "x", 1, List.of()));
        assertNull(tower.task());

        var controller = open(local, ModMenus.AE_FACTORY_CONTROLLER.get().create(ID, inventory));
        // The controller menu is closed before its payload arrives, so the matching id alone does
        // not deliver the feedback.
        local.containerMenu = local.inventoryMenu;
        PacketDistributor.sendToPlayer(player, new FactoryUpgradeFeedback(ID, false, List.of()));
        assertNull(controller.upgradeFeedback());

        var cards = open(local, ModMenus.AE_ENERGY_HUB_CARDS.get().create(ID, inventory));
        PacketDistributor.sendToPlayer(player, new EnergyHubCardFeedback(ID + 1, List.of(Component.literal("no")), false));
        // Dropped feedback leaves an empty list, not null.
        assertEquals(List.of(), cards.feedback());
        local.containerMenu = local.inventoryMenu;
    }
}
