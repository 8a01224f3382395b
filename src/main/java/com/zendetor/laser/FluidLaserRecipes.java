/*
 * Builds each level's list of fluid laser recipe entries from two sources. One source is the
 * machine processing catalog's own additions. The other is laser drill fluid recipes read
 * reflectively from the recipe manager, kept only where the catalog allows their id. The result is
 * cached per level in a weak, synchronized map. It is rebuilt when the level's recipe manager or
 * its recipe collection is a different object, or after invalidate empties the cache.
 */
package com.zendetor.laser;

import appeng.api.stacks.AEFluidKey;

import com.zendetor.processing.MachineProcessingRecipe;
import com.zendetor.processing.MachineProcessingRecipes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.crafting.SizedFluidIngredient;

public final class FluidLaserRecipes {
   /**
    * Lane 0-2 selects the lens, drill and catalyst set in FluidLaserSlots, and fluid is the output
    * produced per operation.
    */
   public record Entry(ResourceLocation id, int lane, FluidStack fluid, double energy, Ingredient lens) {
      /**
       * Copying on construction and again in fluid() means neither the caller's stack nor the
       * returned stack can change the held one.
       */
      public Entry { fluid = fluid.copy(); }
      /**
       * Shorthand entry that fixes the output at 10 units, uses the default laser cost and accepts
       * any lens.
       */
      public Entry(ResourceLocation id, int lane, FluidStack fluid) {
         this(id, lane, fluid.copyWithAmount(10), FluidLaserProcessor.COST, Ingredient.EMPTY);
      }
      @Override public FluidStack fluid() { return fluid.copy(); }
   }

   /**
    * Keeps the manager and recipe collection the list was built from, so all can detect a reload
    * by identity.
    */
   private record Cache(RecipeManager manager, Object loaded, List<Entry> entries) {}
   /**
    * Weak keys let an unloaded level and its cached list be garbage-collected.
    */
   private static final Map<Level, Cache> CACHE = Collections.synchronizedMap(new WeakHashMap<>());

   /**
    * Drops every level's list, so the next all call for each level rebuilds it.
    */
   public static void invalidate() { CACHE.clear(); }

   public static List<Entry> all(Level level) {
      if (level == null) return List.of();
      var cached = CACHE.get(level);
      var manager = level.getRecipeManager();
      var loaded = manager.getRecipes();
      // Reuse the cached list while the recipe manager and its recipe collection are unchanged
      if (cached != null && cached.manager == manager && cached.loaded == loaded) return cached.entries;
      var catalog = MachineProcessingRecipes.forMachine(level, "fluid_laser");
      var result = new ArrayList<Entry>();
      // Catalog additions take their lane from the numeric operation string and their fluid from
      // the first output, which must be a fluid key; a negative energy falls back to the default
      // cost.
      for (var holder : catalog.additions()) {
         var recipe = holder.value();
         var output = recipe.outputs().getFirst();
         result.add(new Entry(holder.id(), Integer.parseInt(recipe.operation()),
               ((AEFluidKey) output.what()).toStack((int) output.amount()),
               recipe.energy() < 0D ? FluidLaserProcessor.COST : recipe.energy(),
               MachineProcessingRecipe.ingredient(recipe.inputs().getFirst())));
      }
      // Decoded entries survive only if the catalog allows their id, and the catalog may replace
      // their default energy.
      for (var entry : decode(loaded)) {
         if (catalog.allows(entry.id())) {
            result.add(new Entry(entry.id(), entry.lane(), entry.fluid(),
                  catalog.energy(entry.id(), entry.energy()), entry.lens()));
         }
      }
      // The immutable copy is shared by every caller until the cache is rebuilt.
      var unmodifiable = List.copyOf(result);
      CACHE.put(level, new Cache(manager, loaded, unmodifiable));
      return unmodifiable;
   }

   // Reads Industrial Foregoing laser drill fluid recipes reflectively, one entry per lane whose lens fits the catalyst
   public static List<Entry> decode(Collection<? extends RecipeHolder<?>> recipes) {
      var result = new ArrayList<Entry>();
      for (var holder : recipes) {
         var recipe = holder.value();
         // Matching the exact class name avoids a compile-time dependency, and it skips
         // subclasses.
         if (!recipe.getClass().getName().equals("com.buuz135.industrial.recipe.LaserDrillFluidRecipe")) continue;
         // A missing field, wrong type or unloadable class skips this recipe rather than failing
         // the whole scan.
         try {
            var catalyst = (Ingredient) recipe.getClass().getField("catalyst").get(recipe);
            var output = (SizedFluidIngredient) recipe.getClass().getField("output").get(recipe);
            var fluids = output.getFluids();
            // Only outputs naming exactly one non-empty fluid are used.
            if (fluids.length != 1 || fluids[0].isEmpty()) continue;
            // A recipe can yield up to three entries, one for each lane whose lens stacks the
            // catalyst ingredient accepts.
            for (int lane = 0; lane < 3; lane++) {
               if (FluidLaserSlots.equipment(FluidLaserSlots.LENS + lane).stream().anyMatch(catalyst::test)) {
                  result.add(new Entry(holder.id(), lane, fluids[0].copyWithAmount(10), FluidLaserProcessor.COST, catalyst));
               }
            }
         } catch (ReflectiveOperationException | LinkageError ignored) {
         }
      }
      // Sorting by id gives a stable order; the sort is stable, so the lanes of one recipe stay in
      // order 0, 1, 2.
      result.sort(Comparator.comparing(entry -> entry.id().toString()));
      return List.copyOf(result);
   }

   private FluidLaserRecipes() {}
}
