/*
 * Checks the dissolution chamber end to end. Each test registers a DissolutionChamberRecipe on the
 * server, then places and powers a machine. It loads items and water through the block's
 * upward-facing capabilities, runs ticks, and asserts the slots, both tanks and the energy drawn.
 * The first test covers a normal run that turns two ingots and 500 mB of water into a diamond and
 * 100 mB of lava. The second shows a recipe whose fluid output cannot fit a second time: the
 * remaining input and power stay untouched.
 */
package com.zendetor.dissolution;

import com.buuz135.industrial.recipe.DissolutionChamberRecipe;
import com.zendetor.DissolutionChamberBlockEntity;
import com.zendetor.TestWorld;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.crafting.DataComponentFluidIngredient;
import net.neoforged.neoforge.fluids.crafting.SizedFluidIngredient;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DissolutionJobTest {
    @Test
    void itemsInWaterDissolveIntoTheRecipesOutputs() {
        var level = TestWorld.level();
        // The sized ingredient asks for 500 mB of water per run. The recipe's outputs are one
        // diamond and 100 mB of lava.
        level.getServer().getRecipeManager().add(new RecipeHolder<>(
                ResourceLocation.parse("industrialforegoing:dissolution_chamber/test_diamond"),
                new DissolutionChamberRecipe(List.of(Ingredient.of(Items.IRON_INGOT), Ingredient.of(Items.GOLD_INGOT)),
                        new SizedFluidIngredient(DataComponentFluidIngredient.of(false, new FluidStack(Fluids.WATER, 1)), 500),
                        Optional.of(new ItemStack(Items.DIAMOND)), Optional.of(new FluidStack(Fluids.LAVA, 100)))));
        DissolutionChamberBlockEntity machine = TestWorld.place("ae_dissolution_chamber_front", TestWorld.freeSpot(), TestWorld.player());
        var grid = TestWorld.power(machine, 1_000_000);
        var pos = machine.getBlockPos();
        var items = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, Direction.UP);
        // Gold goes into slot 0 and iron into slot 1, the reverse of the recipe's list, so the run
        // also shows that matching does not depend on slot order.
        items.insertItem(0, new ItemStack(Items.GOLD_INGOT), false);
        items.insertItem(1, new ItemStack(Items.IRON_INGOT), false);
        level.getCapability(Capabilities.FluidHandler.BLOCK, pos, Direction.UP)
                .fill(new FluidStack(Fluids.WATER, 600), IFluidHandler.FluidAction.EXECUTE);
        // 200 ticks give the single run time to finish. With 600 mB filled and 500 used, 100 mB is
        // left for the check on tank 0.
        TestWorld.tick(200);

        assertTrue(items.getStackInSlot(0).isEmpty() && items.getStackInSlot(1).isEmpty());
        assertTrue(ItemStack.matches(new ItemStack(Items.DIAMOND), items.getStackInSlot(8)));
        assertTrue(FluidStack.matches(new FluidStack(Fluids.WATER, 100), machine.tankContents(0)));
        assertTrue(FluidStack.matches(new FluidStack(Fluids.LAVA, 100), machine.tankContents(1)));
        // Energy is summed over the grid and the machine's own AE buffer, so power that only moved
        // into the machine does not count as spent. One run costs 4000 AE.
        assertEquals(1_000_000 - 4000, grid.getEnergyService().getStoredPower() + machine.getAECurrentPower(), 1e-6);
    }

    @Test
    void aRunWhoseFluidWouldOverflowTheTankWaitsWithoutPaying() {
        var level = TestWorld.level();
        level.getServer().getRecipeManager().add(new RecipeHolder<>(
                ResourceLocation.parse("industrialforegoing:dissolution_chamber/test_lava"),
                new DissolutionChamberRecipe(List.of(Ingredient.of(Items.REDSTONE)),
                        new SizedFluidIngredient(DataComponentFluidIngredient.of(false, new FluidStack(Fluids.WATER, 1)), 100),
                        Optional.empty(), Optional.of(new FluidStack(Fluids.LAVA, 40_000)))));
        DissolutionChamberBlockEntity machine = TestWorld.place("ae_dissolution_chamber_front", TestWorld.freeSpot(), TestWorld.player());
        var grid = TestWorld.power(machine, 1_000_000);
        var pos = machine.getBlockPos();
        level.getCapability(Capabilities.ItemHandler.BLOCK, pos, Direction.UP).insertItem(0, new ItemStack(Items.REDSTONE, 2), false);
        level.getCapability(Capabilities.FluidHandler.BLOCK, pos, Direction.UP)
                .fill(new FluidStack(Fluids.WATER, 1000), IFluidHandler.FluidAction.EXECUTE);
        // Two redstone and 1000 mB of water would allow two runs. The checks below expect the
        // second run never to start, because its 40,000 mB of lava could not be added to the
        // 40,000 already in tank 1.
        TestWorld.tick(400);

        assertEquals(1, machine.getItem(0).getCount());
        assertTrue(FluidStack.matches(new FluidStack(Fluids.WATER, 900), machine.tankContents(0)));
        assertTrue(FluidStack.matches(new FluidStack(Fluids.LAVA, 40_000), machine.tankContents(1)));
        // This is the same 4000 AE as one run in the first test, so the waiting run has taken no
        // power.
        assertEquals(1_000_000 - 4000, grid.getEnergyService().getStoredPower() + machine.getAECurrentPower(), 1e-6);
    }
}
