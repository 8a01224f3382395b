package com.zendetor.inscriber;

import appeng.recipes.handlers.InscriberProcessType;
import appeng.recipes.handlers.InscriberRecipe;

import com.zendetor.ParallelInscriberBlockEntity;
import com.zendetor.TestWorld;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.neoforge.capabilities.Capabilities;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertSame;

class ParallelInscriberJobTest {
    @Test
    void bothTiersTakeTheInscriberRecipeOfTheirInputsAsTheirTask() {
        var recipe = new InscriberRecipe(Ingredient.of(Items.REDSTONE), new ItemStack(Items.GLOWSTONE_DUST),
                Ingredient.of(Items.GOLD_INGOT), Ingredient.EMPTY, InscriberProcessType.INSCRIBE);
        TestWorld.host().server().getRecipeManager().add(new RecipeHolder<>(
                ResourceLocation.fromNamespaceAndPath("ae2", "inscriber/test_glowstone"), recipe));
        var owner = TestWorld.player();
        for (var tier : new String[] {"inscriber_x8", "inscriber_x64"}) {
            var spot = TestWorld.freeSpot();
            ParallelInscriberBlockEntity machine = TestWorld.place(tier, spot, owner);
            TestWorld.power(machine, 100_000);
            var automation = TestWorld.level().getCapability(Capabilities.ItemHandler.BLOCK, spot, Direction.UP);
            automation.insertItem(0, new ItemStack(Items.GOLD_INGOT), false);
            automation.insertItem(2, new ItemStack(Items.REDSTONE, 16), false);
            // The work itself runs in the grid tick, inside MachineTime's frame that
            // MachineTimeGridMixin opens (not applied here).
            TestWorld.tick(20);
            assertSame(recipe, machine.getTask());
        }
    }
}
