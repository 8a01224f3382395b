/*
 * Runs one reconstructor batch on an Actually Additions laser recipe, registered here, that turns
 * netherrack into quartz at 1,000 energy. A powered machine gets a full stack of 64 netherrack.
 * One tick past BASE_TICKS the whole stack has become quartz, and stored energy has fallen by half
 * the recipe energy per item.
 */
package com.zendetor.reconstructor;

import com.zendetor.ReconstructorBlockEntity;
import com.zendetor.TestWorld;

import de.ellpeck.actuallyadditions.mod.crafting.LaserRecipe;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ReconstructorJobTest {
    @Test
    void laserRecipeConvertsAWholeStackInOneBatch() {
        TestWorld.host().server().getRecipeManager().add(new RecipeHolder<>(
                ResourceLocation.fromNamespaceAndPath("actuallyadditions", "laser/quartz"),
                new LaserRecipe(new ItemStack(Items.QUARTZ), Ingredient.of(Items.NETHERRACK), 1_000)));
        ReconstructorBlockEntity machine = TestWorld.place("ae_atomic_reconstructor", TestWorld.freeSpot(), TestWorld.player());
        TestWorld.power(machine, 1e7);
        machine.setItem(ReconstructorBlockEntity.INPUT, new ItemStack(Items.NETHERRACK, 64));
        TestWorld.tick(ReconstructorBatch.BASE_TICKS + 1);
        assertTrue(machine.getItem(ReconstructorBlockEntity.INPUT).isEmpty());
        assertTrue(machine.getItem(ReconstructorBlockEntity.OUTPUT).is(Items.QUARTZ));
        assertEquals(64, machine.getItem(ReconstructorBlockEntity.OUTPUT).getCount());
        // 64 × 1,000 / 2 = 32,000, so 1e7 − 32,000 = 9,968,000 is expected, within 1e-6.
        assertEquals(1e7 - 64 * 1_000 / 2, TestWorld.energyLeft(machine), 1e-6);
    }
}
