/*
 * Checks one infusion on the pedestal block using a test recipe that turns dirt into nether wart
 * with two emeralds and a gold ingot. A speed card and an overload card are installed. The tick
 * counts check that the result arrives within a two-tick window 16 + 20 ticks earlier than
 * InfusionTiming.BASE_TICKS, that every input is consumed, and that one craft's energy cost is all
 * that was drawn.
 */
package com.zendetor.processing;

import appeng.core.definitions.AEItems;

import com.blakebr0.mysticalagriculture.crafting.recipe.InfusionRecipe;
import com.zendetor.InfusionPedestaBlockEntity;
import com.zendetor.TestWorld;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class InfusionJobTest {
    @Test
    void infusionRecipeGivesItsSeedSoonerWithSpeedAndOverloadCards() {
        TestWorld.host().server().getRecipeManager().add(new RecipeHolder<>(
                ResourceLocation.fromNamespaceAndPath("mysticalagriculture", "infusion/nether_wart"),
                new InfusionRecipe(Ingredient.of(Items.DIRT),
                        List.of(Ingredient.of(Items.EMERALD), Ingredient.of(Items.EMERALD), Ingredient.of(Items.GOLD_INGOT)),
                        new ItemStack(Items.NETHER_WART))));
        InfusionPedestaBlockEntity altar = TestWorld.place("ae_infusion_pedesta", TestWorld.freeSpot(), TestWorld.player());
        TestWorld.power(altar, 1_000_000);
        // Slots 4 and 5 hold the upgrade cards, slot 0 the centre item and slots 1 and 2 the
        // pedestal items.
        altar.setItem(4, new ItemStack(AEItems.SPEED_CARD.asItem()));
        altar.setItem(5, new ItemStack(TestWorld.item("ae2cs:overload_card")));
        altar.setItem(0, new ItemStack(Items.DIRT));
        altar.setItem(1, new ItemStack(Items.EMERALD, 2));
        altar.setItem(2, new ItemStack(Items.GOLD_INGOT));
        // One tick before the shortened finish, at BASE_TICKS - 37, the output slot is still
        // empty. Two more ticks reach BASE_TICKS - 35, when the wart must be there.
        TestWorld.tick(InfusionTiming.BASE_TICKS - 16 - 20 - 1);
        assertTrue(altar.getItem(InfusionPedestaBlockEntity.OUTPUT_SLOT).isEmpty());
        TestWorld.tick(2);
        assertTrue(altar.getItem(InfusionPedestaBlockEntity.OUTPUT_SLOT).is(Items.NETHER_WART));
        assertTrue(altar.getItem(0).isEmpty() && altar.getItem(1).isEmpty() && altar.getItem(2).isEmpty());
        // Starting from 1,000,000, the energy left is lower by exactly AE_PER_CRAFT, even with
        // both cards installed.
        assertEquals(1_000_000 - InfusionTiming.AE_PER_CRAFT, TestWorld.energyLeft(altar), 1e-6);
    }
}
