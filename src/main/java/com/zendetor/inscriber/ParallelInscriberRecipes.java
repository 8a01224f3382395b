/*
 * Resolves which inscriber recipe a machine runs and at what energy fee, combining the registered
 * recipes with a catalog of added rules and exclusions. find checks the name press first, then the
 * added rules converted by custom, then the allowed native recipes, and returns the first match.
 * filter builds the recipe list with additions ahead of the allowed natives. Top and bottom inputs
 * match in either order.
 */
package com.zendetor.inscriber;

import appeng.blockentity.misc.InscriberRecipes;
import appeng.recipes.handlers.InscriberProcessType;
import appeng.recipes.handlers.InscriberRecipe;

import com.zendetor.processing.MachineProcessingRecipe;
import com.zendetor.processing.MachineProcessingRecipes;

import java.util.ArrayList;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;

public final class ParallelInscriberRecipes {
    private ParallelInscriberRecipes() {}

    /**
     * fee is the energy cost taken from the catalog entry that admitted the recipe.
     */
    public record Match(InscriberRecipe recipe, double fee) {}

    public static final ResourceLocation NAME_PRESS = ResourceLocation.parse("ae2mm:inscriber/name_press");

    public static Match find(
            Level level,
            MachineProcessingRecipes.Catalog rules,
            ItemStack middle,
            ItemStack top,
            ItemStack bottom) {
        if (middle.isEmpty()) return null;
        // Checked first, and only when a name press sits in the top or bottom slot. The result
        // counts only when isNamePress confirms it is not a registered recipe.
        if (rules.allows(NAME_PRESS) && (isNamePress(top) || isNamePress(bottom))) {
            var vanilla = InscriberRecipes.findRecipe(level, middle, top, bottom, true);
            if (vanilla != null && isNamePress(level, vanilla))
                return new Match(vanilla, rules.energy(NAME_PRESS, -1.0));
        }
        // Added rules are rebuilt as recipes on every call, and they win over native recipes whose
        // inputs also match.
        for (var holder : rules.additions()) {
            var recipe = custom(level, holder.value());
            if (matches(recipe, middle, top, bottom))
                return new Match(recipe, holder.value().energy());
        }
        for (var holder : InscriberRecipes.getRecipes(level))
            if (rules.allows(holder.id()) && matches(holder.value(), middle, top, bottom))
                return new Match(holder.value(), rules.energy(holder.id(), -1.0));
        return null;
    }

    private static boolean isNamePress(ItemStack stack) {
        return !stack.isEmpty()
                && BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().equals("ae2:name_press");
    }

    // The name press recipe is synthesized on demand, so it is the one not found among the registered recipes.
    private static boolean isNamePress(Level level, InscriberRecipe recipe) {
        for (var holder : InscriberRecipes.getRecipes(level))
            if (holder.value() == recipe) return false;
        return true;
    }

    public static Iterable<RecipeHolder<InscriberRecipe>> filter(
            Level level, MachineProcessingRecipes.Catalog rules, Iterable<RecipeHolder<InscriberRecipe>> nativeRecipes) {
        // With no additions and no exclusions, the native iterable is returned as it is.
        if (rules.additions().isEmpty() && rules.excluded().isEmpty()) return nativeRecipes;
        var result = new ArrayList<RecipeHolder<InscriberRecipe>>();
        for (var holder : rules.additions())
            result.add(new RecipeHolder<>(holder.id(), custom(level, holder.value())));
        for (var holder : nativeRecipes)
            if (rules.allows(holder.id())) result.add(holder);
        return result;
    }

    private static InscriberRecipe custom(Level level, MachineProcessingRecipe rule) {
        var inputs = rule.itemInputs();
        // Input 0 becomes the middle ingredient and inputs 1 and 2 the top and bottom, with absent
        // ones set to Ingredient.EMPTY. An empty input list makes getFirst throw. Any operation
        // other than "press" yields an inscribe recipe.
        return new InscriberRecipe(
                inputs.getFirst(),
                rule.getResultItem(level.registryAccess()),
                inputs.size() > 1 ? inputs.get(1) : Ingredient.EMPTY,
                inputs.size() > 2 ? inputs.get(2) : Ingredient.EMPTY,
                rule.operation().equals("press") ? InscriberProcessType.PRESS : InscriberProcessType.INSCRIBE);
    }

    private static boolean matches(InscriberRecipe recipe, ItemStack middle, ItemStack top, ItemStack bottom) {
        // The second clause accepts top and bottom swapped, so a recipe with top A and bottom B
        // also matches B on top and A below.
        return recipe.getMiddleInput().test(middle)
                && (recipe.getTopOptional().test(top) && recipe.getBottomOptional().test(bottom)
                        || recipe.getTopOptional().test(bottom) && recipe.getBottomOptional().test(top));
    }
}
