/*
 * Converts the data_energistics time-core time-shift recipe into a TIME entry by reading it
 * through reflection, and identifies the recipe by its class name. An entry is added only when the
 * class name matches, the time core item is registered, getResults returns ItemStacks that include
 * that item, and every input exposes an Ingredient and a positive Integer count. Any other shape
 * returns without adding anything, and reflection or linkage failures are swallowed, so entries
 * collected so far are kept.
 */
package com.zendetor.world;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;

final class WorldTimeCore {
    private static final String CLASS =
            "com.fish_dan_.data_energistics.api.recipe.timeshift.TimeShiftRecipe";

    private WorldTimeCore() {}

    static void collect(List<WorldRecipes.Entry> entries, String id, Recipe<?> recipe) {
        if (!recipe.getClass().getName().equals(CLASS)) {
            return;
        }
        ItemStack result = WorldRecipes.item("data_energistics:time_core");
        if (result.isEmpty()) {
            return;
        }
        try {
            Object outputObject = recipe.getClass().getMethod("getResults").invoke(recipe);
            if (!(outputObject instanceof List<?> outputs)) {
                return;
            }
            Object inputObject = recipe.getClass().getMethod("getItemInputs").invoke(recipe);
            if (!(inputObject instanceof List<?> inputs)) {
                return;
            }
            ArrayList<ItemStack> displayed = new ArrayList<>();
            for (Object output : outputs) {
                // A single non-ItemStack output abandons the whole entry rather than being
                // skipped.
                if (!(output instanceof ItemStack stack)) {
                    return;
                }
                displayed.add(stack.copy());
            }
            // Recipes whose outputs do not contain the time core item are ignored.
            if (displayed.stream().noneMatch(stack -> stack.is(result.getItem()))) {
                return;
            }
            ArrayList<WorldRecipes.Need> needs = new ArrayList<>();
            for (Object entry : inputs) {
                // Each input object must provide ingredient() and count() methods.
                Object ingredientValue = entry.getClass().getMethod("ingredient").invoke(entry);
                if (!(ingredientValue instanceof Ingredient ingredient)) {
                    return;
                }
                Object countValue = entry.getClass().getMethod("count").invoke(entry);
                if (!(countValue instanceof Integer count) || count <= 0) {
                    return;
                }
                needs.add(new WorldRecipes.Need(ingredient, count, true, ItemStack.EMPTY));
            }
            entries.add(new WorldRecipes.Entry(id, WorldRecipes.Kind.TIME, List.copyOf(needs),
                    List.copyOf(displayed), null, 0));
        } catch (ReflectiveOperationException | LinkageError ignored) {
            // Incompatible data-energistics versions must not remove unrelated recipes.
        }
    }
}
