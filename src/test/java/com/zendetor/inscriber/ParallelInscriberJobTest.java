/*
 * Checks that both parallel inscriber tiers pick up the AE2 inscriber recipe matching their
 * inputs. Each tier pays energy while working and, at completion, turns out one batch of results
 * up to its parallel limit. For each tier the test places and powers a machine and fills slots 0
 * and 2 through the top-face item handler. It drives the grid tick inside MachineTime.scheduled up
 * to one tick before completion. It then calls InscriberBatch.insert directly and checks output,
 * leftover inputs and energy.
 */
package com.zendetor.inscriber;

import appeng.api.networking.ticking.TickRateModulation;
import appeng.recipes.handlers.InscriberProcessType;
import appeng.recipes.handlers.InscriberRecipe;

import com.zendetor.ParallelInscriberBlockEntity;
import com.zendetor.TestWorld;
import com.zendetor.processing.MachineTime;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.neoforge.capabilities.Capabilities;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ParallelInscriberJobTest {
    @Test
    void bothTiersWorkTheInscriberRecipeOfTheirInputsInBatchesOfTheirParallel() {
        // An INSCRIBE recipe: redstone as the middle input, gold ingot as the top and no bottom,
        // giving glowstone dust.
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
            // Gold goes in slot 0 and 64 redstone in slot 2, enough for the 64-wide tier's full
            // batch.
            automation.insertItem(0, new ItemStack(Items.GOLD_INGOT), false);
            automation.insertItem(2, new ItemStack(Items.REDSTONE, 64), false);
            // Filling the inputs is enough for the machine to select this exact recipe instance as
            // its task.
            assertSame(recipe, machine.getTask());

            // The grid tick runs inside MachineTime's frame, as MachineTimeGridMixin (not applied
            // here) runs it: the inscriber pays AE for each step of its work up to the completion.
            var node = machine.getMainNode().getNode();
            double before = TestWorld.energyLeft(machine);
            // Runs from tick 1 to one below getMaxProcessingTime, so the completion step is not
            // reached here.
            for (int tick = 1; tick < machine.getMaxProcessingTime(); tick++) {
                TestWorld.tick(1);
                MachineTime.scheduled(machine, TickRateModulation.SAME, () -> machine.tickingRequest(node, 1));
            }
            // Energy must fall by more than 1 over those ticks, and the tier name is given in the
            // failure message.
            assertTrue(TestWorld.energyLeft(machine) < before - 1, tier + " worked");

            // At the completion ParallelInscriberMixin (not applied here) hands the output insert
            // to InscriberBatch: one batch of results up to the parallel limit, taking the inputs
            // of the extra runs (the tick takes the first run's after the insert).
            var inv = machine.getInternalInventory();
            // Inserts into output slot 3 through the internal inventory, with the machine's
            // parallel limit as the batch size; the returned stack is what could not be placed.
            var left = InscriberBatch.insert(inv, machine.getTask(), recipe.getResultItem(), machine.parallelLimit(),
                    stack -> inv.insertItem(3, stack, false));
            assertTrue(left.isEmpty());
            int batch = tier.equals("inscriber_x8") ? 8 : 64;
            assertTrue(inv.getStackInSlot(3).is(Items.GLOWSTONE_DUST));
            assertEquals(batch, inv.getStackInSlot(3).getCount());
            // The batch takes inputs for the extra runs only, batch - 1 of them: 57 redstone
            // remain for the 8-wide tier, 1 for the 64-wide.
            assertEquals(64 - (batch - 1), inv.getStackInSlot(2).getCount());
            // The gold top input is still a single item in slot 0 after the batch.
            assertEquals(1, inv.getStackInSlot(0).getCount());
        }
    }
}
