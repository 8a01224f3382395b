/*
 * Checks the data-driven processing catalog. Three recipe JSONs are loaded into the server's
 * recipe manager: an anvil recipe, a world-interaction processing recipe, and a disable entry for
 * the world interaction machine. The test then confirms that the machine makes paper from feathers
 * but makes no iron nuggets. The previous recipe set is saved first and restored in the finally
 * block, so recipes added here never reach other tests.
 */
package com.zendetor.processing;

import com.google.gson.JsonParser;
import com.zendetor.TestWorld;
import com.zendetor.WorldInteractionBlockEntity;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.capabilities.Capabilities;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProcessingCatalogTest {
    @Test
    void processingFileAddsAWorldRecipeAndDisableFileDropsTheRecipeOfItsProduct() {
        var manager = TestWorld.host().server().getRecipeManager();
        var before = manager.getRecipes();
        // Loads the three JSON recipes under their ids. The other two arguments are passed as
        // null.
        manager.apply(Map.of(
                ResourceLocation.parse("ae2mm:anvil/iron_nuggets"), JsonParser.parseString("""
                        {"type": "ae2mm:anvil", "input": {"item": "minecraft:iron_ingot"},
                         "keep": [{"item": "minecraft:diamond"}], "output": {"id": "minecraft:iron_nugget", "count": 9}}"""),
                ResourceLocation.parse("ae2mm:world/feathers_to_paper"), JsonParser.parseString("""
                        {"type": "ae2mm:processing", "machine": "ae2mm:ae_world_interaction_machine",
                         "input": "4_minecraft:feather", "output": "2_minecraft:paper", "energy": 500}"""),
                ResourceLocation.parse("ae2mm:world/no_nuggets"), JsonParser.parseString("""
                        {"type": "ae2mm:disable", "machine": "ae2mm:ae_world_interaction_machine", "output": "minecraft:iron_nugget"}""")),
                null, null);
        try {
            // Each id must resolve, so the disable entry is kept as a recipe of its own as well.
            for (var id : List.of("ae2mm:anvil/iron_nuggets", "ae2mm:world/feathers_to_paper", "ae2mm:world/no_nuggets")) {
                assertTrue(manager.byKey(ResourceLocation.parse(id)).isPresent(), id);
            }
            BlockPos pos = TestWorld.freeSpot();
            WorldInteractionBlockEntity machine = TestWorld.place("ae_world_interaction_machine", pos, TestWorld.player());
            TestWorld.power(machine, 10_000_000);
            var automation = TestWorld.level().getCapability(Capabilities.ItemHandler.BLOCK, pos, Direction.UP);
            // The input slots get an iron ingot and a diamond, matching the anvil recipe, and four
            // feathers for the paper recipe.
            automation.insertItem(0, new ItemStack(Items.IRON_INGOT), false);
            automation.insertItem(1, new ItemStack(Items.DIAMOND), false);
            automation.insertItem(2, new ItemStack(Items.FEATHER, 4), false);
            TestWorld.tick(100);
            // Four feathers became two paper in slot 9, and slot 2 is empty. The iron ingot is
            // still in slot 0 and slot 10 is empty, because the disable entry removed the recipe
            // whose product is iron nuggets.
            assertTrue(machine.getItem(9).is(Items.PAPER));
            assertEquals(2, machine.getItem(9).getCount());
            assertTrue(machine.getItem(2).isEmpty());
            assertTrue(machine.getItem(0).is(Items.IRON_INGOT));
            assertTrue(machine.getItem(10).isEmpty());
        } finally {
            // Restores the recipe set saved before apply, so the later tests run against the
            // recipes as they were.
            manager.replaceRecipes(before);
        }
    }
}
