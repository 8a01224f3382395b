/*
 * Checks, on the running test server that TestWorld provides, that unlock recipes decoded from
 * JSON put a price on structures in the multiblock display menu. It also checks that the unlock
 * button takes that price from the player's inventory only when the whole of it can be paid, and
 * that a formed tower force-loads its chunk and blocks natural spawn placement until it is
 * dismantled. The recipe tests add their recipes through withRecipes, which restores the server's
 * recipe list afterwards so later tests never see them. The tower test reuses
 * ImmersiveTowerJobTest.builtTower to form its tower.
 */
package com.zendetor.structure;

import appeng.api.stacks.AEItemKey;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import com.zendetor.ImmersiveTowerMenu;
import com.zendetor.MultiblockDisplayMenu;
import com.zendetor.TestWorld;
import com.zendetor.tower.ImmersiveTowerJobTest;

import java.util.ArrayList;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.world.chunk.TicketController;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StructuresJobTest {
    /**
     * Builds an unlock recipe by running the registered ae2mm:unlock serializer's codec over a
     * JSON object, so the page and items strings are parsed as a data pack recipe would be;
     * getOrThrow turns a decode error into a test failure. The strings are spliced into the JSON
     * unescaped, so they must not contain quotes.
     */
    private static RecipeHolder<?> unlock(String id, String page, String items) {
        var server = TestWorld.host().server();
        var json = JsonParser.parseString("{\"type\":\"ae2mm:unlock\",\"page\":\"" + page + "\",\"items\":\"" + items + "\"}");
        Recipe<?> recipe = BuiltInRegistries.RECIPE_SERIALIZER.get(ResourceLocation.parse("ae2mm:unlock")).codec().codec()
                .parse(server.registryAccess().createSerializationContext(JsonOps.INSTANCE), json).getOrThrow();
        return new RecipeHolder<>(ResourceLocation.parse(id), recipe);
    }

    /** Runs the test with the unlock recipes added to the server's, then takes them out again. */
    private static void withRecipes(Runnable test, RecipeHolder<?>... added) {
        var recipes = TestWorld.host().server().getRecipeManager();
        // The copy is taken before anything is added, so the finally block can put the recipe list
        // back exactly as it was even when the test throws.
        var before = new ArrayList<>(recipes.getRecipes());
        for (var holder : added) recipes.add(holder);
        try {
            test.run();
        } finally {
            // Replacing the list with the snapshot drops the added holders and any recipe the test
            // itself added.
            recipes.replaceRecipes(before);
        }
    }

    /**
     * Uses the placed display so the player's open container becomes its menu; the cast assumes
     * that menu is a MultiblockDisplayMenu, and broadcastChanges syncs it once before any button
     * is clicked.
     */
    private static MultiblockDisplayMenu setupMenu(ServerPlayer player) {
        var pos = TestWorld.freeSpot();
        TestWorld.place("ae_multiblock_display", pos, player);
        TestWorld.use(player, pos);
        var menu = (MultiblockDisplayMenu) player.containerMenu;
        menu.broadcastChanges();
        return menu;
    }

    @Test
    void unlockRecipePricesTheEnergyHubAndTheMenuButtonPaysItFromThePlayer() {
        withRecipes(() -> {
            var player = TestWorld.player();
            // Worked numbers: 5 diamonds against the price of 4 leave 1 after the unlock, the
            // count asserted below.
            player.getInventory().setItem(0, new ItemStack(Items.DIAMOND, 5));
            var menu = setupMenu(player);
            // Only the energy hub has an unlock recipe here (page 002), so it alone needs
            // unlocking and the tower needs none.
            assertTrue(menu.requiresUnlock(StructureUnlocks.Structure.ENERGY));
            assertFalse(menu.requiresUnlock(StructureUnlocks.Structure.TOWER));
            // While the hub is locked, selecting it is refused and the stack is untouched.
            assertFalse(menu.clickMenuButton(player, MultiblockDisplayMenu.SELECT_ENERGY_HUB));

            // The items string "4_minecraft:diamond" prices the unlock at 4 diamonds, which the
            // button takes from the player's inventory.
            assertTrue(menu.clickMenuButton(player, MultiblockDisplayMenu.UNLOCK_ENERGY_HUB));
            assertEquals(1, player.getInventory().getItem(0).getCount());
            assertFalse(menu.requiresUnlock(StructureUnlocks.Structure.ENERGY));
            assertTrue(menu.clickMenuButton(player, MultiblockDisplayMenu.SELECT_ENERGY_HUB));
        }, unlock("pack:unlock/energy_hub", "002", "4_minecraft:diamond"));
    }

    @Test
    void unlockCostsOfOnePageAddUpAndAPlayerShortOfThemPaysNothing() {
        // The three page 003 recipes add up to 3 + 2 = 5 diamonds and a gold ingot given with no
        // count prefix; holding 4 diamonds and 2 gold, the player is one diamond short.
        withRecipes(() -> {
            var player = TestWorld.player();
            player.getInventory().setItem(0, new ItemStack(Items.DIAMOND, 4));
            player.getInventory().setItem(1, new ItemStack(Items.GOLD_INGOT, 2));
            var menu = setupMenu(player);
            assertFalse(menu.clickMenuButton(player, MultiblockDisplayMenu.UNLOCK_IMMERSIVE_TOWER));
            // Both counts are unchanged, so nothing is taken when the full price cannot be paid,
            // and the tower stays locked.
            assertEquals(4, player.getInventory().getItem(0).getCount());
            assertEquals(2, player.getInventory().getItem(1).getCount());
            assertTrue(menu.requiresUnlock(StructureUnlocks.Structure.TOWER));
        }, unlock("pack:unlock/tower_a", "003", "3_minecraft:diamond"), unlock("pack:unlock/tower_b", "003", "2_minecraft:diamond"),
                unlock("pack:unlock/tower_c", "003", "minecraft:gold_ingot"));
    }

    @Test
    void formedTowerKeepsItsChunkTicketedAgainstNaturalSpawnsUntilDismantledIntoMe() {
        var owner = TestWorld.player();
        // builtTower forms a tower from materials stocked in ME storage and returns the display
        // that became its controller.
        var controller = ImmersiveTowerJobTest.builtTower(owner);
        var level = TestWorld.level();
        var chunk = new ChunkPos(controller.getBlockPos());
        // Forming the tower must force-load the chunk that holds its controller.
        assertTrue(TicketController.isChunkForced(level, ChunkPos.asLong(chunk.x, chunk.z)));
        // The spawn check events are posted straight on the event bus and their result is read
        // back: natural spawns at the controller fail, while spawner spawns keep DEFAULT, so only
        // natural spawning is blocked.
        var natural = NeoForge.EVENT_BUS.post(new MobSpawnEvent.SpawnPlacementCheck(level, MobSpawnType.NATURAL, controller.getBlockPos()));
        assertEquals(MobSpawnEvent.SpawnPlacementCheck.Result.FAIL, natural.getResult());
        var spawner = NeoForge.EVENT_BUS.post(new MobSpawnEvent.SpawnPlacementCheck(level, MobSpawnType.SPAWNER, controller.getBlockPos()));
        assertEquals(MobSpawnEvent.SpawnPlacementCheck.Result.DEFAULT, spawner.getResult());

        TestWorld.use(owner, controller.getBlockPos());
        var menu = (ImmersiveTowerMenu) owner.containerMenu;
        // The return values of the clicks are ignored; only the end state after eight DISMANTLE
        // clicks is checked.
        for (int click = 0; click < 8; click++) menu.clickMenuButton(owner, ImmersiveTowerMenu.DISMANTLE);
        var storage = controller.getMainNode().getGrid().getStorageService().getInventory();
        // Nine iron blocks end up in the controller's ME storage, so the dismantled materials go
        // back into the network.
        assertEquals(9, storage.getAvailableStacks().get(AEItemKey.of(Blocks.IRON_BLOCK)));
        assertFalse(controller.formed());
        // Once the tower is no longer formed, the chunk ticket is gone and natural spawn checks
        // return DEFAULT again.
        assertFalse(TicketController.isChunkForced(level, ChunkPos.asLong(chunk.x, chunk.z)));
        var after = NeoForge.EVENT_BUS.post(new MobSpawnEvent.SpawnPlacementCheck(level, MobSpawnType.NATURAL, controller.getBlockPos()));
        assertEquals(MobSpawnEvent.SpawnPlacementCheck.Result.DEFAULT, after.getResult());
    }
}
