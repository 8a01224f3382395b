/*
 * Turns Productive Bees conversion recipes into WorldRecipes entries of kind BEE, using spawn eggs
 * to stand for the source and result bees. collect handles one recipe at a time and skips anything
 * that is not a bee conversion or whose bees have no egg. collectRadioactive adds one fixed entry
 * with no backing recipe, turning the radioactive bee into the wasted radioactive bee.
 */
package com.zendetor.world;

import cy.jdkdigital.productivebees.common.crafting.ingredient.BeeIngredient;
import cy.jdkdigital.productivebees.common.recipe.BeeConversionRecipe;
import cy.jdkdigital.productivebees.init.ModDataComponents;
import cy.jdkdigital.productivebees.util.BeeCreator;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;

final class WorldBees {
    static void collect(List<WorldRecipes.Entry> entries, String id, Recipe<?> value) {
        if (!(value instanceof BeeConversionRecipe recipe))
            return;
        BeeIngredient source = recipe.source.get();
        BeeIngredient result = recipe.result.get();
        // Either bee reference can fail to resolve; such recipes are dropped rather than added
        // with a blank side.
        if (source == null || result == null)
            return;
        ItemStack in = BeeCreator.getSpawnEgg(source.getBeeType());
        ItemStack out = BeeCreator.getSpawnEgg(result.getBeeType());
        // An empty egg means the bee type has no spawn egg, so no item could stand for it.
        if (in.isEmpty() || out.isEmpty())
            return;

        // The source egg is a single consumed need that carries the egg as its stack; the recipe's
        // item becomes the second need through Need.of.
        entries.add(new WorldRecipes.Entry(id, WorldRecipes.Kind.BEE, List.of(
                new WorldRecipes.Need(Ingredient.of(in), 1, true, in),
                WorldRecipes.Need.of(recipe.item)), List.of(out), null, 0));
    }

    static void collectRadioactive(List<WorldRecipes.Entry> entries) {
        ResourceLocation radioactive = ResourceLocation.parse("productivebees:radioactive");
        ResourceLocation wasted = ResourceLocation.parse("productivebees:wasted_radioactive");
        ItemStack in = BeeCreator.getSpawnEgg(radioactive);
        ItemStack out = BeeCreator.getSpawnEgg(wasted);
        ItemStack comb = WorldRecipes.item("productivebees:configurable_comb");
        // If Productive Bees lacks either bee or the comb item, the whole entry is skipped.
        if (in.isEmpty() || out.isEmpty() || comb.isEmpty())
            return;
        // Gives the comb the radioactive bee type; this tagged stack is both the ingredient's
        // source and the stack stored in the need.
        comb.set(ModDataComponents.BEE_TYPE.get(), radioactive);
        List<WorldRecipes.Need> needs = new ArrayList<>(9);
        needs.add(new WorldRecipes.Need(Ingredient.of(in), 1, true, in));
        WorldRecipes.Need combStack = new WorldRecipes.Need(Ingredient.of(comb), 64, true, comb);
        // Eight identical needs of 64 combs each, 512 combs in all, plus the egg fill the 9 slots
        // the list was sized for.
        for (int i = 0; i < 8; i++)
            needs.add(combStack);
        entries.add(new WorldRecipes.Entry("ae2mm:bee/wasted_radioactive",
                WorldRecipes.Kind.BEE, List.copyOf(needs), List.of(out),
                null, 0, 8_000_000));
    }
}
