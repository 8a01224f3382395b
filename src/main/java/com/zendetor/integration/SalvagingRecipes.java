/*
 * Works out what a salvaging machine gives for an input stack and what energy it costs. find
 * checks the machine catalog's added recipes first, where the first one whose first input matches
 * yields fixed outputs; otherwise it collects Apotheosis salvaging matches the catalog allows and
 * keeps their output data. Plan.results later turns a plan into actual stacks.
 */
package com.zendetor.integration;

import appeng.api.stacks.AEItemKey;

import com.zendetor.processing.MachineProcessingRecipe;
import com.zendetor.processing.MachineProcessingRecipes;

import dev.shadowsoffire.apotheosis.affix.salvaging.SalvagingMenu;
import dev.shadowsoffire.apotheosis.affix.salvaging.SalvagingRecipe;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;

public final class SalvagingRecipes {
    private SalvagingRecipes() {}

    public static Plan find(Level level, ItemStack input) {
        // A null plan means nothing can be salvaged; callers must check for it.
        if (level == null || input.isEmpty()) {
            return null;
        }
        MachineProcessingRecipes.Catalog catalog =
            MachineProcessingRecipes.forMachine(level, "salvaging");
        AEItemKey key = AEItemKey.of(input);
        for (RecipeHolder<MachineProcessingRecipe> holder : catalog.additions()) {
            MachineProcessingRecipe recipe = holder.value();
            // Only the first listed input is compared, and the first addition that matches wins
            // over every later one.
            if (recipe.inputs().getFirst().what().equals(key)) {
                // A negative energy marks no cost set and becomes 64.0; 0.0 stays free.
                return new Plan(recipe.energy() < 0.0 ? 64.0 : recipe.energy(),
                    recipe.outputs().stream().map(MachineProcessingRecipe::item).toList(), List.of());
            }
        }
        List<RecipeHolder<SalvagingRecipe>> matches = SalvagingMenu.findMatch(level, input).stream()
            .filter(holder -> catalog.allows(holder.id())).toList();
        if (matches.isEmpty()) {
            return null;
        }
        // The fee is the highest per-recipe energy, each defaulting to 64.0: matches costing 40
        // and 100 give 100, and the outputs of all matches are concatenated.
        return new Plan(matches.stream()
            .mapToDouble(holder -> catalog.energy(holder.id(), 64.0)).max().orElse(64.0), List.of(),
            matches.stream().flatMap(holder -> holder.value().getOutputs().stream()).toList());
    }

    /**
     * Either fixed holds stacks from a catalog addition or nativeOutputs holds Apotheosis output
     * data; find fills only one of them.
     */
    public record Plan(double fee, List<ItemStack> fixed, List<SalvagingRecipe.OutputData> nativeOutputs) {
        public List<ItemStack> results(Level level, ItemStack input, boolean capacityChecked) {
            if (!fixed.isEmpty()) {
                // Copies keep the plan's own stacks unchanged when callers insert or alter the
                // results.
                return fixed.stream().map(ItemStack::copy).toList();
            }
            List<ItemStack> result = new ArrayList<>();
            for (SalvagingRecipe.OutputData output : nativeOutputs) {
                // Use the maximum possible count when checking capacity, a random roll otherwise
                int amount = capacityChecked ? SalvagingMenu.getSalvageCounts(output, input)[1]
                    : SalvagingMenu.getSalvageCount(output, input, level.getRandom());
                // Outputs rolling zero are left out rather than added as empty stacks.
                if (amount > 0) result.add(output.stack().copyWithCount(amount));
            }
            return result;
        }
    }
}
