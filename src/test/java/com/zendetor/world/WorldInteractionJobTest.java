/*
 * Tests the world interaction machine, which runs other mods' recipe types on items put into its
 * input slots. Those recipes are an ae2mm:anvil recipe decoded from JSON, an AE2 lava transform
 * recipe and an ae2lt lightning transform recipe. The tests also check that the LAMP block state
 * reports the machine's status, and that the lightning rod placed above the machine follows its
 * own break and pick-up rules. Items enter through the block's item capability and outputs are
 * read from slot 9 up. Recipes added here stay in the server's recipe manager after each test.
 */
package com.zendetor.world;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.recipes.transform.TransformCircumstance;
import appeng.recipes.transform.TransformRecipe;

import com.google.gson.JsonParser;
import com.moakiee.ae2lt.lightning.CountedIngredient;
import com.moakiee.ae2lt.lightning.LightningTransformRecipe;
import com.moakiee.ae2lt.me.key.LightningKey;
import com.mojang.serialization.JsonOps;
import com.zendetor.TestWorld;
import com.zendetor.WorldInteractionBlock;
import com.zendetor.WorldInteractionBlockEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WorldInteractionJobTest {
    private static RecipeManager recipes() {
        return TestWorld.host().server().getRecipeManager();
    }

    /** Decodes a recipe file through the serializer its "type" names, as the recipe manager loads data packs. */
    private static void data(String id, String json) {
        var file = JsonParser.parseString(json).getAsJsonObject();
        // The file's "type" field picks the serializer, and getOrThrow turns a decode error into
        // an exception, so a bad recipe fails the test.
        var serializer = BuiltInRegistries.RECIPE_SERIALIZER.get(ResourceLocation.parse(file.get("type").getAsString()));
        Recipe<?> recipe = serializer.codec().codec()
                .parse(TestWorld.level().registryAccess().createSerializationContext(JsonOps.INSTANCE), file).getOrThrow();
        recipes().add(new RecipeHolder<>(ResourceLocation.parse(id), recipe));
    }

    private static void anvilNuggets() {
        // Anvil recipe: one iron ingot becomes nine nuggets, and a diamond must be present but is
        // kept; the first test later finds the diamond still in slot 1.
        data("ae2mm:anvil/iron_nuggets", """
                {"type": "ae2mm:anvil", "input": {"item": "minecraft:iron_ingot"},
                 "keep": [{"item": "minecraft:diamond"}], "output": {"id": "minecraft:iron_nugget", "count": 9}}""");
    }

    private static WorldInteractionBlockEntity machine(BlockPos pos, double power) {
        WorldInteractionBlockEntity machine = TestWorld.place("ae_world_interaction_machine", pos, TestWorld.player());
        // Power is added only for a positive amount, so a machine placed with 0 has none.
        if (power > 0) TestWorld.power(machine, power);
        return machine;
    }

    /** Puts the stacks into the input slots through the machine's item capability, as a neighbouring machine would. */
    private static void insert(BlockPos pos, ItemStack... stacks) {
        var handler = TestWorld.level().getCapability(Capabilities.ItemHandler.BLOCK, pos, Direction.UP);
        // Stack i goes into slot i, so argument order decides the slots (iron in 0, diamond in 1,
        // glowstone in 2 in the first test); the insert is real, not simulated, and every stack
        // must be fully accepted.
        for (int slot = 0; slot < stacks.length; slot++) assertTrue(handler.insertItem(slot, stacks[slot], false).isEmpty());
    }

    private static WorldInteractionBlock.Lamp lamp(BlockPos pos) {
        return TestWorld.level().getBlockState(pos).getValue(WorldInteractionBlock.LAMP);
    }

    @Test
    void anvilThenLavaRecipesRunWithTheLampGreen() {
        // Binds FluidTags.LAVA to lava so the transform recipe's fluid circumstance has a fluid to
        // match.
        BuiltInRegistries.FLUID.bindTag(FluidTags.LAVA, List.of(Fluids.LAVA));
        anvilNuggets();
        // AE2 transform recipe: glowstone dust in lava makes a blaze rod.
        recipes().add(new RecipeHolder<>(ResourceLocation.parse("ae2:transform/blaze_rod"), new TransformRecipe(
                List.of(Ingredient.of(Items.GLOWSTONE_DUST)), new ItemStack(Items.BLAZE_ROD), TransformCircumstance.fluid(FluidTags.LAVA))));
        BlockPos pos = TestWorld.freeSpot();
        var machine = machine(pos, 10_000_000);
        insert(pos, new ItemStack(Items.IRON_INGOT), new ItemStack(Items.DIAMOND), new ItemStack(Items.GLOWSTONE_DUST));
        TestWorld.tick(1);
        // After a single tick the lamp is green and the anvil recipe is the kind on display.
        assertEquals(WorldInteractionBlock.Lamp.GREEN, lamp(pos));
        assertEquals(WorldRecipes.Kind.ANVIL, machine.displayKind());
        // The test waits for the anvil and lava base times added together, so both recipes finish
        // one after the other.
        TestWorld.tick(WorldRecipes.Kind.ANVIL.baseTicks + WorldRecipes.Kind.LAVA.baseTicks);
        // The outputs land in slots 9 and 10, inputs 0 and 2 are used up, and the kept diamond
        // stays in slot 1.
        assertEquals(9, machine.getItem(9).getCount());
        assertTrue(machine.getItem(9).is(Items.IRON_NUGGET));
        assertTrue(machine.getItem(10).is(Items.BLAZE_ROD));
        assertTrue(machine.getItem(0).isEmpty() && machine.getItem(2).isEmpty());
        assertTrue(machine.getItem(1).is(Items.DIAMOND));
    }

    @Test
    void lightningRecipeTakesStoredLightningThenWaitsForARodStrike() {
        // Lightning transform: one raw copper makes one copper ingot, so the two raw copper
        // inserted below are enough for two runs.
        recipes().add(new RecipeHolder<>(ResourceLocation.parse("ae2lt:lightning_transform/copper"), new LightningTransformRecipe(
                List.of(new CountedIngredient(Ingredient.of(Items.RAW_COPPER), 1)), new ItemStack(Items.COPPER_INGOT), 0)));
        BlockPos pos = TestWorld.freeSpot();
        var machine = machine(pos, 10_000_000);
        var storage = machine.getMainNode().getGrid().getStorageService().getInventory();
        var lightning = LightningKey.HIGH_VOLTAGE;
        // One unit of high-voltage lightning is stored in the machine's grid, enough for only one
        // run.
        storage.insert(lightning, 1, Actionable.MODULATE, IActionSource.empty());
        insert(pos, new ItemStack(Items.RAW_COPPER, 2));
        // After a run's base time plus 5 ticks, the first run has used the stored lightning (a
        // simulated extract returns 0) and made one ingot, leaving one raw copper.
        TestWorld.tick(WorldRecipes.Kind.LIGHTNING.baseTicks + 5);
        assertEquals(0, storage.extract(lightning, 1, Actionable.SIMULATE, IActionSource.empty()));
        assertEquals(1, machine.getItem(9).getCount());
        assertEquals(1, machine.getItem(0).getCount());
        // With no lightning stored, the second run waits; calling onRodStrike as a rod strike
        // would lets it finish within another base time.
        machine.onRodStrike();
        TestWorld.tick(WorldRecipes.Kind.LIGHTNING.baseTicks);
        assertEquals(2, machine.getItem(9).getCount());
        assertTrue(machine.getItem(0).isEmpty());
    }

    @Test
    void lampShowsYellowForInputsWithoutRecipeRedForShortPowerAndBlackWhenUnpowered() {
        anvilNuggets();
        BlockPos idle = TestWorld.freeSpot();
        machine(idle, 10_000_000);
        // A feather has no recipe, so this machine shows yellow.
        insert(idle, new ItemStack(Items.FEATHER));
        BlockPos starved = TestWorld.freeSpot();
        machine(starved, 1_000);
        // This machine holds the anvil inputs but was given only 1,000 power, so its lamp is red
        // after one tick and black a tick later.
        insert(starved, new ItemStack(Items.IRON_INGOT), new ItemStack(Items.DIAMOND));
        TestWorld.tick(1);
        assertEquals(WorldInteractionBlock.Lamp.YELLOW, lamp(idle));
        assertEquals(WorldInteractionBlock.Lamp.RED, lamp(starved));
        TestWorld.tick(1);
        assertEquals(WorldInteractionBlock.Lamp.BLACK, lamp(starved));
    }

    @Test
    void rodCannotBeBrokenComesOffWithAnEmptyShiftClickGoesBackOnAndLeavesWithItsMachine() {
        var player = TestWorld.player();
        BlockPos pos = TestWorld.freeSpot();
        BlockPos rod = pos.above();
        // Placing the machine also puts a lightning rod on the block above it.
        TestWorld.place("ae_world_interaction_machine", pos, player);
        assertTrue(TestWorld.level().getBlockState(rod).is(Blocks.LIGHTNING_ROD));
        player.setPos(Vec3.atCenterOf(pos.relative(Direction.NORTH)));
        // In the default game mode, destroying the rod leaves it in place.
        player.gameMode.destroyBlock(rod);
        assertTrue(TestWorld.level().getBlockState(rod).is(Blocks.LIGHTNING_ROD));

        player.setShiftKeyDown(true);
        // Shift-clicking the rod with an empty hand returns CONSUME, removes the rod, clears the
        // machine's ROD property and gives the rod item to the player.
        assertEquals(InteractionResult.CONSUME, TestWorld.click(player, InteractionHand.MAIN_HAND, rod, Direction.NORTH));
        assertTrue(TestWorld.level().getBlockState(rod).isAir());
        assertFalse(TestWorld.level().getBlockState(pos).getValue(WorldInteractionBlock.ROD));
        assertTrue(player.getInventory().contains(new ItemStack(Items.LIGHTNING_ROD)));

        player.setShiftKeyDown(false);
        // The inventory is cleared so that the empty-hand check below proves the held rod was the
        // one used.
        player.getInventory().clearContent();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.LIGHTNING_ROD));
        // Using a lightning rod on the machine itself, not on the space above it, puts the rod
        // back and consumes the held item.
        TestWorld.click(player, InteractionHand.MAIN_HAND, pos, Direction.NORTH);
        assertTrue(TestWorld.level().getBlockState(rod).is(Blocks.LIGHTNING_ROD));
        assertTrue(TestWorld.level().getBlockState(pos).getValue(WorldInteractionBlock.ROD));
        assertTrue(player.getMainHandItem().isEmpty());

        player.setGameMode(GameType.CREATIVE);
        // In creative mode, breaking the machine removes the rod above it together with the
        // machine.
        player.gameMode.handleBlockBreakAction(pos, Direction.NORTH);
        assertTrue(TestWorld.level().getBlockState(pos).isAir());
        assertTrue(TestWorld.level().getBlockState(rod).isAir());
    }
}
