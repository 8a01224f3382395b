/*
 * Builds JEI display models from the reactor recipe entries for a level. Each input's alternatives
 * go through ReactorRecipes.stack into one cell, each output becomes a cell with a single
 * ingredient, and the energy is carried over. Recipes that fail fits() are dropped.
 */
package com.zendetor.integration.jei;

import com.zendetor.reactor.ReactorRecipes;

import java.util.List;

import net.minecraft.world.level.Level;

/**
 * Converts the reactor recipe entries into JEI display models, keeping only
 * those that fit the grid.
 */
public final class ReactorProcessingJeiRecipes {
    /**
     * The class only holds the static converter and is never instantiated.
     */
    private ReactorProcessingJeiRecipes() {}

    public static List<ReactorProcessingJeiRecipe> get(Level level) {
        // Outputs always get one alternative, so an output cell never offers a choice in JEI.
        return ReactorRecipes.entries(level).stream()
                .map(entry -> new ReactorProcessingJeiRecipe(
                        entry.id(),
                        entry.inputs().stream()
                                .map(input -> new ReactorProcessingJeiRecipe.Cell(input.alternatives().stream()
                                        .<Object>map(stack -> ReactorRecipes.stack(stack.what(), stack.amount()))
                                        .toList()))
                                .toList(),
                        entry.outputs().stream()
                                .map(output -> new ReactorProcessingJeiRecipe.Cell(
                                        List.of(ReactorRecipes.stack(output.what(), output.amount()))))
                                .toList(),
                        entry.energy()))
                .filter(ReactorProcessingJeiRecipe::fits)
                .toList();
    }
}
