/*
 * Checks that a fusion recipe of tier WYVERN crafts only once the core holds injectors of that
 * tier. The test registers the recipe, powers a placed core, and fills the injector, center and
 * ingredient slots. It runs it first with basic injectors, where nothing happens, then swaps in
 * wyvern injectors on the same core and network. Each stage is then judged by the network's nether
 * star count, the core's slots and the energy left.
 */
package com.zendetor.fusion;

import appeng.api.stacks.AEItemKey;

import com.brandon3055.brandonscore.api.TechLevel;
import com.brandon3055.draconicevolution.crafting.FusionRecipe;
import com.zendetor.CraftingCoreBlockEntity;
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

class CraftingCoreJobTest {
    @Test
    void fusionRecipeRunsWithInjectorsOfItsTierAndNotBelow() {
        // The recipe is added straight to the server's recipe manager, so the core can find it
        // without a data pack; it needs 20_000 energy and three ingredients, all marked true.
        TestWorld.host().server().getRecipeManager().add(new RecipeHolder<>(
                ResourceLocation.fromNamespaceAndPath("draconicevolution", "fusion/wyvern_core"),
                new FusionRecipe(new ItemStack(Items.NETHER_STAR), Ingredient.of(Items.DIAMOND_BLOCK), 20_000, TechLevel.WYVERN,
                        List.of(new FusionRecipe.FusionIngredient(Ingredient.of(Items.ENDER_EYE), true),
                                new FusionRecipe.FusionIngredient(Ingredient.of(Items.ENDER_EYE), true),
                                new FusionRecipe.FusionIngredient(Ingredient.of(Items.GOLD_BLOCK), true)))));
        CraftingCoreBlockEntity core = TestWorld.place("ae_crafting_core", TestWorld.freeSpot(), TestWorld.player());
        var network = TestWorld.power(core, 1e9).getStorageService().getInventory();
        // Three injectors, one for each ingredient slot, so only their tier differs between the
        // two runs.
        core.setItem(CraftingCoreBlockEntity.INJECTOR_SLOT, new ItemStack(TestWorld.item("draconicevolution:basic_crafting_injector"), 3));
        core.setItem(CraftingCoreBlockEntity.CENTER_SLOT, new ItemStack(Items.DIAMOND_BLOCK));
        core.setItem(0, new ItemStack(Items.ENDER_EYE));
        core.setItem(1, new ItemStack(Items.ENDER_EYE));
        core.setItem(2, new ItemStack(Items.GOLD_BLOCK));
        TestWorld.tick(200);
        // The failed attempt must leave no nether star on the network and the diamond block still
        // in the center slot.
        assertEquals(0, network.getAvailableStacks().get(AEItemKey.of(Items.NETHER_STAR)));
        assertTrue(core.getItem(CraftingCoreBlockEntity.CENTER_SLOT).is(Items.DIAMOND_BLOCK));

        // Only the injector stack is replaced; the catalyst and ingredients from the first run are
        // still in place.
        core.setItem(CraftingCoreBlockEntity.INJECTOR_SLOT, new ItemStack(TestWorld.item("draconicevolution:wyvern_crafting_injector"), 3));
        TestWorld.tick(200);
        assertEquals(1, network.getAvailableStacks().get(AEItemKey.of(Items.NETHER_STAR)));
        assertTrue(core.getItem(CraftingCoreBlockEntity.CENTER_SLOT).isEmpty());
        // All three ingredients were marked true in the recipe, and all three slots end up empty.
        assertTrue(core.getItem(0).isEmpty() && core.getItem(1).isEmpty() && core.getItem(2).isEmpty());
        // Only half the recipe's energy is charged: 20_000 / 2 is 10_000 in integer division, so
        // 1e9 - 10_000 must remain, within 1e-6.
        assertEquals(1e9 - 20_000 / 2, TestWorld.energyLeft(core), 1e-6);
    }
}
