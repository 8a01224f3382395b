/*
 * Record that snapshots latex recipes for JEI and copies its item stacks when built. An empty
 * result marks an extraction recipe, and anything else is the rubber recipe. get and snapshots
 * turn the level's extraction recipes and rubber recipe into these records, leaving out any that
 * cannot be shown.
 */
package com.zendetor.integration.jei;

import com.zendetor.latex.LatexRecipes;
import com.zendetor.latex.LatexUpgrades;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluids;

/** Immutable snapshot of a latex extraction or rubber recipe for JEI. */
public record LatexJeiRecipe(ResourceLocation id, List<ItemStack> logs, int latex, int water,
        ItemStack result, double energy) {
    /**
     * Stats with all five values zero; ticks() reads its duration from them.
     */
    private static final LatexUpgrades.Stats BASE = new LatexUpgrades.Stats(0, 0, 0, 0, 0);

    public LatexJeiRecipe {
        // Copies each log stack into an unmodifiable list and copies the result, so later changes
        // to the caller's stacks do not reach the record.
        logs = logs.stream().map(ItemStack::copy).toList();
        result = result.copy();
    }

    public boolean extraction() {
        return result.isEmpty();
    }

    public int ticks() {
        // Asks for the rubber duration when the result is non-empty and for the extraction
        // duration otherwise.
        return BASE.ticks(!extraction());
    }

    public static List<LatexJeiRecipe> get(Level level) {
        if (level == null || BuiltInRegistries.FLUID.get(LatexRecipes.LATEX) == Fluids.EMPTY) {
            return List.of();
        }
        return snapshots(LatexRecipes.all(level), LatexRecipes.rubber(level));
    }

    /** Logs are listed only under the extraction recipe that actually handles them. */
    public static List<LatexJeiRecipe> snapshots(List<LatexRecipes.Extraction> extractions, LatexRecipes.Rubber rubber) {
        var result = new ArrayList<LatexJeiRecipe>();
        for (var extraction : extractions) {
            // A log stays only if LatexRecipes.find picks this same extraction for it, so a log
            // matched by several extractions appears under only one of them. Stack counts are set
            // to 1.
            var logs = Arrays.stream(extraction.input().getItems())
                    .filter(stack -> LatexRecipes.find(extractions, stack) == extraction)
                    .map(stack -> stack.copyWithCount(1)).toList();
            // Skips extractions that have no logs left or produce no positive latex amount.
            if (logs.isEmpty() || extraction.amount() <= 0) {
                continue;
            }
            // Moves the source id under ae2mm; for example, foo:oak becomes
            // ae2mm:latex/extraction/foo/oak.
            result.add(new LatexJeiRecipe(ResourceLocation.fromNamespaceAndPath("ae2mm",
                    "latex/extraction/" + extraction.id().getNamespace() + "/" + extraction.id().getPath()),
                    logs, extraction.amount(), 0, ItemStack.EMPTY, extraction.energy()));
        }
        // The rubber recipe is added only when it exists, needs positive latex and water, and has
        // a non-empty result.
        if (rubber != null && rubber.latex() > 0 && rubber.water() > 0 && !rubber.result().isEmpty()) {
            result.add(new LatexJeiRecipe(rubber.id(), List.of(), rubber.latex(), rubber.water(), rubber.result(),
                    rubber.energy()));
        }
        // Returns an unmodifiable copy, and it is empty when nothing qualified.
        return List.copyOf(result);
    }
}
