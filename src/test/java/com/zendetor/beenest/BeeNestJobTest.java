/*
 * Checks the bee nest machine against Productive Bees recipes added to the server's recipe
 * manager. One test spawns a species from a nest block and its bait. The other breeds two parent
 * eggs into an offspring egg. Slots 0 and 1 hold the inputs, slot 2 holds flowers, and the product
 * lands in the OUTPUT slot. Every input is used up and the energy cost is one FEE.
 */
package com.zendetor.beenest;

import com.zendetor.BeeNestBlockEntity;
import com.zendetor.TestWorld;

import cy.jdkdigital.productivebees.common.crafting.ingredient.BeeIngredient;
import cy.jdkdigital.productivebees.common.recipe.BeeBreedingRecipe;
import cy.jdkdigital.productivebees.common.recipe.BeeSpawningRecipe;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BeeNestJobTest {
    @Test
    void aNestWithBaitAndItsFlowerHatchesTheSpawnedSpeciesEgg() {
        // The nest item and the species egg are registered as plain items if no mod supplies them.
        var nest = TestWorld.item("productivebees:stone_nest");
        var egg = TestWorld.item("productivebees:spawn_egg_ashy_mining_bee");
        // The spawning recipe takes the stone nest as its block and honeycomb as bait, and yields
        // the ashy mining bee.
        TestWorld.host().server().getRecipeManager().add(new RecipeHolder<>(
                ResourceLocation.parse("productivebees:spawning/ashy_mining_bee"),
                new BeeSpawningRecipe(Ingredient.of(nest), Ingredient.of(Items.HONEYCOMB),
                        List.of(() -> new BeeIngredient(ResourceLocation.parse("productivebees:ashy_mining_bee"))))));
        BeeNestBlockEntity machine = TestWorld.place("ae_bee_nest", TestWorld.freeSpot(), TestWorld.player());
        var energy = TestWorld.power(machine, 1_000_000).getEnergyService();
        machine.setItem(0, new ItemStack(nest));
        machine.setItem(1, new ItemStack(Items.HONEYCOMB));
        // A rose bush in slot 2 serves as the flower the nest needs.
        machine.setItem(2, new ItemStack(Items.ROSE_BUSH));
        // Five ticks beyond BASE_TICKS let one full run finish.
        TestWorld.tick(BeeNestRecipes.BASE_TICKS + 5);
        assertTrue(machine.getItem(BeeNestBlockEntity.OUTPUT).is(egg));
        assertTrue(machine.getItem(0).isEmpty() && machine.getItem(1).isEmpty() && machine.getItem(2).isEmpty());
        // Exactly one FEE is paid, counted across the grid and the machine's buffer.
        assertEquals(1_000_000 - BeeNestRecipes.FEE, energy.getStoredPower() + machine.getAECurrentPower(), 1e-6);
    }

    @Test
    void parentsBreedInEitherSlotOnceTwoFlowersAreThere() {
        var parent = TestWorld.item("productivebees:spawn_egg_ashy_mining_bee");
        var offspring = TestWorld.item("productivebees:spawn_egg_nomad_bee");
        TestWorld.host().server().getRecipeManager().add(new RecipeHolder<>(
                ResourceLocation.parse("productivebees:breeding/nomad_bee"),
                new BeeBreedingRecipe(() -> new BeeIngredient(ResourceLocation.parse("minecraft:bee")),
                        () -> new BeeIngredient(ResourceLocation.parse("productivebees:ashy_mining_bee")),
                        () -> new BeeIngredient(ResourceLocation.parse("productivebees:nomad_bee")))));
        BeeNestBlockEntity machine = TestWorld.place("ae_bee_nest", TestWorld.freeSpot(), TestWorld.player());
        TestWorld.power(machine, 1_000_000);
        machine.setItem(0, new ItemStack(parent));
        // The recipe names the vanilla bee first, but here the vanilla egg is in slot 1, so the
        // nest must accept the parents in either order.
        machine.setItem(1, new ItemStack(Items.BEE_SPAWN_EGG));
        machine.setItem(2, new ItemStack(Items.ROSE_BUSH));
        TestWorld.tick(BeeNestRecipes.BASE_TICKS + 5);
        // With one flower nothing is bred; raising it to two lets the breeding finish and use up
        // all three stacks.
        assertTrue(machine.getItem(BeeNestBlockEntity.OUTPUT).isEmpty());
        machine.setItem(2, new ItemStack(Items.ROSE_BUSH, 2));
        TestWorld.tick(BeeNestRecipes.BASE_TICKS + 5);
        assertTrue(machine.getItem(BeeNestBlockEntity.OUTPUT).is(offspring));
        assertTrue(machine.getItem(0).isEmpty() && machine.getItem(1).isEmpty() && machine.getItem(2).isEmpty());
    }
}
