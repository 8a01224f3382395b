/*
 * Checks that energizing rods set how fast the AE energizing orb works a Powah energizing recipe.
 * Two basic rods go into the rod slots and a diamond and redstone into slots 16 and 17. The orb's
 * progress, output and energy drawn are then read after fixed tick counts.
 */
package com.zendetor.energizing;

import com.zendetor.AEEnergizingBlockEntity;
import com.zendetor.TestWorld;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.block.state.BlockBehaviour;

import org.junit.jupiter.api.Test;

import owmii.powah.block.Tier;
import owmii.powah.block.energizing.EnergizingRecipe;
import owmii.powah.block.energizing.EnergizingRodBlock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EnergizingJobTest {
    /**
     * Returns the Powah item with this id. A rod block of the given tier and its block item are
     * registered only if the registry lacks them, so later calls and other tests get the same
     * Item.
     */
    static Item rod(String id, Tier tier) {
        var location = ResourceLocation.fromNamespaceAndPath("powah", id);
        return BuiltInRegistries.ITEM.getOptional(location).orElseGet(() -> {
            var block = Registry.register(BuiltInRegistries.BLOCK, location, new EnergizingRodBlock(BlockBehaviour.Properties.of(), tier));
            return Registry.register(BuiltInRegistries.ITEM, location, new BlockItem(block, new Item.Properties()));
        });
    }

    @Test
    void rodsSetTheRateOfAnEnergizingRecipe() {
        TestWorld.host().server().getRecipeManager().add(new RecipeHolder<>(
                ResourceLocation.fromNamespaceAndPath("powah", "energizing/emerald"),
                new EnergizingRecipe(new ItemStack(Items.EMERALD), 10_000, List.of(Ingredient.of(Items.DIAMOND), Ingredient.of(Items.REDSTONE)))));
        AEEnergizingBlockEntity orb = TestWorld.place("ae_energizing_orb", TestWorld.freeSpot(), TestWorld.player());
        TestWorld.power(orb, 1_000_000);
        orb.setItem(0, new ItemStack(rod("energizing_rod_basic", Tier.BASIC)));
        orb.setItem(1, new ItemStack(rod("energizing_rod_basic", Tier.BASIC)));
        orb.setItem(16, new ItemStack(Items.DIAMOND));
        orb.setItem(17, new ItemStack(Items.REDSTONE));
        TestWorld.tick(5);
        // Value 2 of the orb's settings after 5 ticks at 400 per basic rod per tick with two rods
        // is 5 × 2 × 400 = 4000. The × 10_000 / 10_000 term equals 1 for this recipe.
        assertEquals(5 * 2 * 400 * 10_000 / 10_000, orb.getSettings().get(2));
        // Ten more ticks bring the total to 15 × 800 = 12,000, past the recipe's 10,000, so the
        // emerald is done.
        TestWorld.tick(10);
        assertTrue(orb.getItem(AEEnergizingBlockEntity.OUTPUT_START).is(Items.EMERALD));
        assertTrue(orb.getItem(16).isEmpty() && orb.getItem(17).isEmpty());
        // The recipe's 10,000 is charged at half, 5000 AE, against the grid plus the orb's buffer.
        assertEquals(1_000_000 - 10_000 / 2, TestWorld.energyLeft(orb), 1e-6);
    }
}
