// Stand-in for Apotheosis's SalvagingMenu: its static salvage lookups (matching recipes, count ranges, count rolls).
package dev.shadowsoffire.apotheosis.affix.salvaging;

import java.util.List;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;

public class SalvagingMenu {
    public static List<RecipeHolder<SalvagingRecipe>> findMatch(Level level, ItemStack stack) {
        return level.getRecipeManager().getAllRecipesFor(SalvagingRecipe.TYPE).stream()
                .filter(holder -> holder.value().matches(stack)).toList();
    }

    /** {min, max} of the output for this input. */
    public static int[] getSalvageCounts(SalvagingRecipe.OutputData output, ItemStack stack) {
        // The stack is ignored here; Apotheosis also lowers the maximum for a damaged item in
        // proportion to the durability it has left.
        int min = Math.max(0, output.min());
        return new int[] {min, Math.max(min, output.max())};
    }

    public static int getSalvageCount(SalvagingRecipe.OutputData output, ItemStack stack, RandomSource random) {
        int[] counts = getSalvageCounts(output, stack);
        return counts[0] + random.nextInt(counts[1] - counts[0] + 1);
    }
}
