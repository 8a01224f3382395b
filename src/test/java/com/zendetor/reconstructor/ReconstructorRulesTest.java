/*
 * Covers two limits on reconstructor batches, using an iron nugget to gold nugget laser recipe
 * registered once for the whole class. reconstructor() places a machine with the given power and
 * 64 iron nuggets in INPUT. Each test then fills OUTPUT or the upgrade slots before ticking.
 */
package com.zendetor.reconstructor;

import appeng.core.definitions.AEItems;

import com.zendetor.ReconstructorBlockEntity;
import com.zendetor.TestWorld;

import de.ellpeck.actuallyadditions.mod.crafting.LaserRecipe;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ReconstructorRulesTest {
    @BeforeAll
    static void recipe() {
        TestWorld.host().server().getRecipeManager().add(new RecipeHolder<>(
                ResourceLocation.fromNamespaceAndPath("actuallyadditions", "laser/gold_nugget"),
                new LaserRecipe(new ItemStack(Items.GOLD_NUGGET), Ingredient.of(Items.IRON_NUGGET), 1_000)));
    }

    private static ReconstructorBlockEntity reconstructor(double ae) {
        ReconstructorBlockEntity machine = TestWorld.place("ae_atomic_reconstructor", TestWorld.freeSpot(), TestWorld.player());
        TestWorld.power(machine, ae);
        machine.setItem(ReconstructorBlockEntity.INPUT, new ItemStack(Items.IRON_NUGGET, 64));
        return machine;
    }

    @Test
    void aBatchIsBoundByTheRoomLeftInTheOutput() {
        var machine = reconstructor(1e7);
        machine.setItem(ReconstructorBlockEntity.OUTPUT, new ItemStack(Items.GOLD_NUGGET, 60));
        // Gold nuggets stack to 64, so 60 already in OUTPUT leave room for 4: only 4 iron nuggets
        // are used, and three base batch lengths bring no further batch once OUTPUT is full.
        TestWorld.tick(3 * ReconstructorBatch.BASE_TICKS);
        assertEquals(60, machine.getItem(ReconstructorBlockEntity.INPUT).getCount());
        assertEquals(64, machine.getItem(ReconstructorBlockEntity.OUTPUT).getCount());
    }

    @Test
    void speedCardsShortenTheBatch() {
        var machine = reconstructor(1e7);
        machine.setItem(ReconstructorBlockEntity.UPGRADE, new ItemStack(AEItems.SPEED_CARD.asItem()));
        machine.setItem(ReconstructorBlockEntity.UPGRADE + 1, new ItemStack(TestWorld.item("ae2cs:overload_card")));
        // A speed card and an overload card together must finish all 64 within seven tenths of
        // BASE_TICKS plus one tick; multiplying by 7 before dividing by 10 rounds down only once.
        TestWorld.tick(ReconstructorBatch.BASE_TICKS * 7 / 10 + 1);
        assertTrue(machine.getItem(ReconstructorBlockEntity.INPUT).isEmpty());
    }
}
