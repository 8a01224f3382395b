/*
 * Defines the fluid laser inventory layout: slots 0-18 hold catalysts, 19-21 lenses, 22-24 drills,
 * 25-29 upgrades and 30 a healing item, for 31 slots in total. Slots 0-24 each require the single
 * item id in FIXED, and lens slots 20 and 21 also take the same path under a second namespace.
 * Insertion uses accepts and limit. A lane can run only when ready finds its lens, drill and
 * catalysts all in place.
 */
package com.zendetor.laser;

import com.zendetor.integration.IndustrialForegoingAddons;
import com.zendetor.latex.LatexUpgrades;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public final class FluidLaserSlots {
   /**
    * Both the number of catalyst slots and the index of the first slot after them.
    */
   public static final int CATALYSTS = 19;
   public static final int LENS = CATALYSTS;
   /**
    * Resulting indices: LENS 19, DRILL 22, UPGRADE 25, HEAL 30, SIZE 31.
    */
   public static final int DRILL = LENS + 3;
   public static final int UPGRADE = DRILL + 3;
   public static final int HEAL = UPGRADE + 5;
   public static final int SIZE = HEAL + 1;

   // Required item per slot: catalysts of lanes 0-2 (0-6, 7-9, 10-18), then lenses, then drills
   private static final String[] FIXED = {
         "minecraft:wither_skeleton_skull", "minecraft:wither_skeleton_skull", "minecraft:wither_skeleton_skull",
         "minecraft:soul_sand", "minecraft:soul_sand", "minecraft:soul_sand", "minecraft:soul_sand",
         "minecraft:sculk_shrieker", "minecraft:sculk", "minecraft:deepslate",
         "minecraft:end_crystal", "minecraft:obsidian", "minecraft:end_crystal", "minecraft:obsidian", "minecraft:dragon_egg",
         "minecraft:obsidian", "minecraft:end_crystal", "minecraft:obsidian", "minecraft:end_crystal",
         "industrialforegoing:purple_laser_lens", "ifeu:laser_lens_sculk", "ifeu:laser_lens_dragon",
         "industrialforegoing:laser_drill", "industrialforegoing:laser_drill", "industrialforegoing:laser_drill",
   };

   /**
    * Only valid for slots 0-24, the length of FIXED; callers bound-check first.
    */
   public static ResourceLocation expected(int slot) {
      return ResourceLocation.parse(FIXED[slot]);
   }

   /**
    * Same path under another namespace; for slot 20 this gives
    * industrialforegoingextra:laser_lens_sculk.
    */
   private static ResourceLocation extraLens(int slot) {
      return ResourceLocation.fromNamespaceAndPath(
            "industrialforegoingextra", expected(slot).getPath());
   }

   /**
    * True only for slots 20 and 21; the first lens slot has no alternative.
    */
   private static boolean hasExtraLens(int slot) { return slot > LENS && slot < DRILL; }

   /**
    * Unregistered ids are filtered out, so the list holds one or two single-item stacks and is
    * empty when no candidate is registered.
    */
   public static List<ItemStack> equipment(int slot) {
      var ids = hasExtraLens(slot)
            ? Stream.of(expected(slot), extraLens(slot))
            : Stream.of(expected(slot));
      return ids.filter(BuiltInRegistries.ITEM::containsKey)
            .map(id -> new ItemStack(BuiltInRegistries.ITEM.get(id))).toList();
   }

   public static boolean matches(int slot, ResourceLocation id) {
      // The range check comes before expected so upgrade and heal slots never index past FIXED;
      // they never match here.
      return slot >= 0 && slot < UPGRADE && (expected(slot).equals(id)
            || hasExtraLens(slot) && extraLens(slot).equals(id));
   }

   public static boolean matches(int slot, ItemStack stack) {
      return !stack.isEmpty() && matches(slot, BuiltInRegistries.ITEM.getKey(stack.getItem()));
   }

   /**
    * Returns 0 for an empty stack, otherwise the tier looked up for the item's id under the heal
    * key.
    */
   public static int healingTier(ItemStack stack) {
      return stack.isEmpty() ? 0 : IndustrialForegoingAddons.tier(BuiltInRegistries.ITEM.getKey(stack.getItem()), "heal", 1);
   }

   /**
    * Doubles per tier: tier 0 gives 80, 3 gives 640, 5 gives 2560; 6 is unlimited, values above 6
    * clamp to 2560 and negative values to 80.
    */
   public static int rateLimit(int tier) {
      return tier == 6 ? Integer.MAX_VALUE : 80 << Math.clamp(tier, 0, 5);
   }

   /**
    * Drill slots stack to 36, upgrade slots defer to LatexUpgrades, and every other slot holds 1.
    */
   public static int limit(int slot, ItemStack stack) {
      if (slot >= DRILL && slot < UPGRADE) return 36;
      if (slot >= UPGRADE && slot < HEAL) return LatexUpgrades.limit(stack);
      return 1;
   }

   public static boolean accepts(Container inventory, int slot, ItemStack stack) {
      if (slot < 0 || slot >= SIZE || stack.isEmpty()) return false;
      // Catalyst, lens and drill slots need their fixed item, the heal slot needs a positive
      // healing tier, and only upgrade slots reach LatexUpgrades.
      if (slot < UPGRADE) return matches(slot, stack);
      if (slot == HEAL) return healingTier(stack) > 0;
      return LatexUpgrades.accepts(inventory, slot, stack, UPGRADE);
   }

   public static boolean ready(Container inventory, int lane) {
      // A lane needs exactly one lens, 1-36 drills and exactly one of each catalyst.
      if (lane < 0 || lane >= 3 || !matches(LENS + lane, inventory.getItem(LENS + lane))
            || inventory.getItem(LENS + lane).getCount() != 1
            || !matches(DRILL + lane, inventory.getItem(DRILL + lane))
            || inventory.getItem(DRILL + lane).getCount() < 1
            || inventory.getItem(DRILL + lane).getCount() > 36) return false;
      // Catalyst ranges per lane: 0-6 (7 slots), 7-9 (3 slots) and 10-18 (9 slots), matching the
      // FIXED layout.
      int first = lane == 0 ? 0 : lane == 1 ? 7 : 10;
      int end = lane == 0 ? 7 : lane == 1 ? 10 : 19;
      for (int i = first; i < end; i++) if (!matches(i, inventory.getItem(i)) || inventory.getItem(i).getCount() != 1) return false;
      return true;
   }

   private FluidLaserSlots() {}
}
