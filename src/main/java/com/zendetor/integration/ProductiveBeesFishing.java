/*
 * Rolls a bee spawn egg as fishing loot from the level's bee fishing recipes. Each recipe is
 * tested against its own chance, one winner is picked uniformly from those that passed, and its
 * bee type becomes a spawn egg that goes through FishingLoot.filterResult with the caller's
 * selection and an empty set.
 */
package com.zendetor.integration;

import com.zendetor.fishing.FishingLoot;

import cy.jdkdigital.productivebees.common.crafting.ingredient.BeeIngredient;
import cy.jdkdigital.productivebees.common.recipe.BeeFishingRecipe;
import cy.jdkdigital.productivebees.init.ModRecipeTypes;
import cy.jdkdigital.productivebees.util.BeeCreator;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;

public final class ProductiveBeesFishing {
    private ProductiveBeesFishing() {}

    public static List<ItemStack> roll(ServerLevel level, int selection) {
        List<BeeFishingRecipe> matches = new ArrayList<>();
        // The raw casts turn the untyped result for the mod's recipe type into typed holders; the
        // recipe manager is queried afresh on every roll.
        for (RecipeHolder<BeeFishingRecipe> holder : (List<RecipeHolder<BeeFishingRecipe>>) (List) level.getRecipeManager()
            .getAllRecipesFor((RecipeType) ModRecipeTypes.BEE_FISHING_TYPE.get())) {
            BeeFishingRecipe recipe = holder.value();
            // Each recipe gets two chances to be caught
            if (level.random.nextDouble() < recipe.chance || level.random.nextDouble() < recipe.chance) {
                matches.add(recipe);
            }
        }
        // No recipes, or none passing, means the catch has no bee loot at all.
        if (matches.isEmpty()) {
            return List.of();
        }
        // The pick is uniform: with three matches nextInt(3) yields 0 to 2, and a recipe's chance
        // no longer weighs in here.
        BeeFishingRecipe recipe = matches.get(level.random.nextInt(matches.size()));
        // The recipe output is cast to BeeIngredient, whose bee type selects the egg.
        ItemStack egg = BeeCreator.getSpawnEgg(((BeeIngredient) recipe.output.get()).getBeeType());
        return FishingLoot.filterResult(List.of(egg), selection, Set.of());
    }
}
