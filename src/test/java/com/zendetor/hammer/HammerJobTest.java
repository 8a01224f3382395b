/*
 * Tests the hammer machine against Ex Deorum hammer recipes: which tool is needed and how many
 * outputs a stack of input yields. Each test adds a recipe to the server's recipe manager and
 * calls reloadResources. It then places and powers a hammer, puts the input in slot 0 and a hammer
 * in the TOOL slot, and ticks for SieveWork.BASE_TICKS plus a margin. The result is read from the
 * input slot and the OUTPUT slot.
 */
package com.zendetor.hammer;

import com.zendetor.HammerBlockEntity;
import com.zendetor.SieveBlockEntity;
import com.zendetor.TestWorld;
import com.zendetor.sieve.SieveWork;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;

import org.junit.jupiter.api.Test;

import thedarkcolour.exdeorum.recipe.hammer.CompressedHammerRecipe;
import thedarkcolour.exdeorum.recipe.hammer.HammerRecipe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HammerJobTest {
    @Test
    void anIronHammerCrushesCobblestoneIntoGravel() {
        var server = TestWorld.host().server();
        server.getRecipeManager().add(new RecipeHolder<>(ResourceLocation.parse("exdeorum:hammer/gravel"),
                new HammerRecipe(Ingredient.of(Items.COBBLESTONE), new ItemStack(Items.GRAVEL), ConstantValue.exactly(1))));
        server.reloadResources();
        HammerBlockEntity machine = TestWorld.place("ae_hammer", TestWorld.freeSpot(), TestWorld.player());
        TestWorld.power(machine, 1_000_000);
        machine.setItem(0, new ItemStack(Items.COBBLESTONE, 10));
        machine.setItem(SieveBlockEntity.TOOL, new ItemStack(TestWorld.item("exdeorum:iron_hammer")));
        // One base work period plus 5 ticks is enough for all 10 cobblestone, so the whole stack
        // is worked in that time.
        TestWorld.tick(SieveWork.BASE_TICKS + 5);
        assertTrue(machine.getItem(0).isEmpty());
        assertTrue(machine.getItem(SieveBlockEntity.OUTPUT).is(Items.GRAVEL));
        assertEquals(10, machine.getItem(SieveBlockEntity.OUTPUT).getCount());
    }

    @Test
    void compressedBlocksNeedACompressedHammer() {
        var compressed = TestWorld.item("exdeorum:compressed_netherrack");
        var server = TestWorld.host().server();
        server.getRecipeManager().add(new RecipeHolder<>(ResourceLocation.parse("exdeorum:compressed_hammer/netherrack"),
                new CompressedHammerRecipe(Ingredient.of(compressed), new ItemStack(Items.NETHERRACK), ConstantValue.exactly(2))));
        server.reloadResources();
        HammerBlockEntity machine = TestWorld.place("ae_hammer", TestWorld.freeSpot(), TestWorld.player());
        TestWorld.power(machine, 1_000_000);
        machine.setItem(0, new ItemStack(compressed, 3));
        machine.setItem(SieveBlockEntity.TOOL, new ItemStack(TestWorld.item("exdeorum:diamond_hammer")));
        // With a plain diamond hammer the compressed recipe does not run: all 3 inputs stay and
        // the output is empty.
        TestWorld.tick(SieveWork.BASE_TICKS + 5);
        assertEquals(3, machine.getItem(0).getCount());
        assertTrue(machine.getItem(SieveBlockEntity.OUTPUT).isEmpty());
        // Swapping only the tool lets the same inputs through, with no other slot reset.
        machine.setItem(SieveBlockEntity.TOOL, new ItemStack(TestWorld.item("exdeorum:compressed_diamond_hammer")));
        TestWorld.tick(SieveWork.BASE_TICKS + 5);
        assertTrue(machine.getItem(0).isEmpty());
        // 3 compressed netherrack at 2 each give 6 netherrack.
        assertEquals(6, machine.getItem(SieveBlockEntity.OUTPUT).getCount());
    }
}
