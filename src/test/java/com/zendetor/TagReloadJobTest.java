/*
 * Checks that a hammer recipe added to the server's recipe manager reaches a placed hammer once
 * resources are reloaded. Before the recipe exists, the hammer's top-side item handler refuses
 * calcite. After the recipe is added and the reload runs, the same insert is taken in full.
 */
package com.zendetor;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.neoforged.neoforge.capabilities.Capabilities;

import org.junit.jupiter.api.Test;

import thedarkcolour.exdeorum.recipe.hammer.HammerRecipe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TagReloadJobTest {
    @Test
    void aHammerRecipeAddedBeforeATagReloadIsSeenByTheHammer() {
        var pos = TestWorld.freeSpot();
        TestWorld.place("ae_hammer", pos, TestWorld.player());
        var input = TestWorld.level().getCapability(Capabilities.ItemHandler.BLOCK, pos, Direction.UP);
        // insertItem returns what it did not take; all four come back because no hammer recipe
        // accepts calcite yet.
        assertEquals(4, input.insertItem(0, new ItemStack(Items.CALCITE, 4), false).getCount());

        var server = TestWorld.host().server();
        server.getRecipeManager().add(new RecipeHolder<>(ResourceLocation.fromNamespaceAndPath("exdeorum", "hammer/calcite"),
                new HammerRecipe(Ingredient.of(Items.CALCITE), new ItemStack(Items.SAND), ConstantValue.exactly(1))));
        // The reload runs after the recipe is added; the next insert shows the hammer now sees it.
        server.reloadResources();

        assertTrue(input.insertItem(0, new ItemStack(Items.CALCITE, 4), false).isEmpty());
        // The slot holds four, not eight, because the first insert was refused completely.
        assertEquals(4, input.getStackInSlot(0).getCount());
    }
}
