/*
 * Runs one Actually Additions empowering recipe in the AE-powered empowerer. The centre item and
 * four stand items are placed straight into the machine's slots. After the base duration, the
 * output slot must hold the result, every input slot must be empty, and the stored energy must
 * have fallen by the expected amount.
 */
package com.zendetor.empowerer;

import com.zendetor.EmpowererBlockEntity;
import com.zendetor.TestWorld;

import de.ellpeck.actuallyadditions.mod.crafting.EmpowererRecipe;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EmpowererJobTest {
    @Test
    void empoweringRecipeTurnsCentreAndStandsIntoItsOutput() {
        TestWorld.host().server().getRecipeManager().add(new RecipeHolder<>(
                ResourceLocation.fromNamespaceAndPath("actuallyadditions", "empowering/diamond_block"),
                new EmpowererRecipe(new ItemStack(Items.DIAMOND_BLOCK), Ingredient.of(Items.DIAMOND),
                        Ingredient.of(Items.REDSTONE), Ingredient.of(Items.REDSTONE), Ingredient.of(Items.GLOWSTONE_DUST),
                        Ingredient.of(Items.LAPIS_LAZULI), 5_000, 300)));
        EmpowererBlockEntity machine = TestWorld.place("ae_empowerer", TestWorld.freeSpot(), TestWorld.player());
        TestWorld.power(machine, 1e7);
        machine.setItem(0, new ItemStack(Items.DIAMOND));
        // Both redstone stands are served from one stack of two in slot 1.
        machine.setItem(1, new ItemStack(Items.REDSTONE, 2));
        machine.setItem(2, new ItemStack(Items.GLOWSTONE_DUST));
        machine.setItem(3, new ItemStack(Items.LAPIS_LAZULI));
        TestWorld.tick(EmpowererRecipes.BASE_TICKS + 1);
        assertTrue(machine.getItem(EmpowererBlockEntity.OUTPUT).is(Items.DIAMOND_BLOCK));
        for (int slot = 0; slot < EmpowererBlockEntity.INPUT_COUNT; slot++) assertTrue(machine.getItem(slot).isEmpty());
        // Expected draw: 5000 / 300 is 16 in integer arithmetic. Multiplied by the recipe's 300
        // ticks and by 4 stands, then halved, this gives 4 × 16 × 300 / 2 = 9600 AE.
        assertEquals(1e7 - 4 * (5_000 / 300) * 300 / 2, TestWorld.energyLeft(machine), 1e-6);
    }
}
