/*
 * Two rule checks for the AE energizing orb. Each orb is built by orbFor with a one-input recipe
 * and its input already in slot 16. An orb with no rods, or with a rod but a foreign item in the
 * first output slot, makes no progress and keeps its input. Speed cards in the upgrade slot raise
 * the rate that a single rod gives.
 */
package com.zendetor.energizing;

import appeng.core.definitions.AEItems;

import com.zendetor.AEEnergizingBlockEntity;
import com.zendetor.TestWorld;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;

import org.junit.jupiter.api.Test;

import owmii.powah.block.Tier;
import owmii.powah.block.energizing.EnergizingRecipe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EnergizingRulesTest {
    /**
     * Adds a recipe turning input into output for 10,000, places and powers a fresh orb, and puts
     * one input in slot 16. Rods are left to the caller.
     */
    private static AEEnergizingBlockEntity orbFor(String id, Item input, Item output) {
        TestWorld.host().server().getRecipeManager().add(new RecipeHolder<>(
                ResourceLocation.fromNamespaceAndPath("powah", "energizing/" + id),
                new EnergizingRecipe(new ItemStack(output), 10_000, List.of(Ingredient.of(input)))));
        AEEnergizingBlockEntity orb = TestWorld.place("ae_energizing_orb", TestWorld.freeSpot(), TestWorld.player());
        TestWorld.power(orb, 1_000_000);
        orb.setItem(16, new ItemStack(input));
        return orb;
    }

    @Test
    void nothingIsEnergizedWithoutRodsOrWithAnotherItemInTheOutput() {
        var bare = orbFor("blaze_rod", Items.STICK, Items.BLAZE_ROD);
        var blocked = orbFor("blaze_rod", Items.STICK, Items.BLAZE_ROD);
        blocked.setItem(0, new ItemStack(EnergizingJobTest.rod("energizing_rod_basic", Tier.BASIC)));
        // Cobblestone in the output slot differs from the blaze rod result, so the orb that has a
        // rod is blocked too.
        blocked.setItem(AEEnergizingBlockEntity.OUTPUT_START, new ItemStack(Items.COBBLESTONE));
        TestWorld.tick(40);
        for (var orb : List.of(bare, blocked)) {
            assertEquals(0, orb.getSettings().get(2));
            assertTrue(orb.getItem(16).is(Items.STICK));
        }
    }

    @Test
    void cardsInTheCardSlotRaiseTheRodRate() {
        var orb = orbFor("breeze_rod", Items.FEATHER, Items.BREEZE_ROD);
        orb.setItem(0, new ItemStack(EnergizingJobTest.rod("energizing_rod_basic", Tier.BASIC)));
        orb.setItem(AEEnergizingBlockEntity.UPGRADE_START, new ItemStack(AEItems.SPEED_CARD.asItem(), 2));
        TestWorld.tick(5);
        // One basic rod gives 400 per tick, and two speed cards lift that by a fifth, so 5 ticks
        // give 5 × 400 × 12 / 10 = 2400.
        assertEquals(5 * 400 * 12 / 10, orb.getSettings().get(2));
    }
}
