/*
 * Scans an ME storage for the item key of a log that a latex extraction recipe accepts, ranking
 * candidates as bestLog describes and returning null when none qualifies.
 */
package com.zendetor.latex;

import appeng.api.stacks.AEItemKey;
import appeng.api.storage.MEStorage;

import java.util.List;

import net.minecraft.world.item.ItemStack;

public final class LatexNetwork {
   // Picks the stored log with the highest latex yield, then the largest stock, then the lowest key name
   public static AEItemKey bestLog(MEStorage storage, List<LatexRecipes.Extraction> recipes, ItemStack present) {
      AEItemKey best = null;
      int amount = -1;
      long quantity = -1L;
      for (var entry : storage.getAvailableStacks()) {
         // Fluid and other non-item keys and stacks with no stock are skipped.
         if (!(entry.getKey() instanceof AEItemKey key) || entry.getLongValue() <= 0L) continue;
         var sample = key.toStack(1);
         // When the machine already holds logs, only that exact item with the same components is
         // considered, so batches are never mixed.
         if (!present.isEmpty() && !ItemStack.isSameItemSameComponents(present, sample)) continue;
         var recipe = LatexRecipes.find(recipes, sample);
         // Amount starts at -1, so the first matching recipe with a non-negative yield wins by the
         // first clause.
         if (recipe != null && (recipe.amount() > amount
               || recipe.amount() == amount && entry.getLongValue() > quantity
               || recipe.amount() == amount && entry.getLongValue() == quantity && best != null
               && key.toString().compareTo(best.toString()) < 0)) {
            best = key;
            amount = recipe.amount();
            quantity = entry.getLongValue();
         }
      }
      return best;
   }

   private LatexNetwork() {}
}
