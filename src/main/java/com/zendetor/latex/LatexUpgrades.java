/*
 * Classifies upgrade items into five kinds. Kind 0 is the speed card, kind 1 the overload card,
 * and kinds 2 to 4 are addon speed, efficiency and processing upgrades. Five consecutive slots
 * starting at `first` (default 2) are turned into `Stats`, which set processing ticks and parallel
 * operations. `accepts` keeps one slot per kind. `stats` keeps the strongest value per kind.
 */
package com.zendetor.latex;

import com.zendetor.integration.IndustrialForegoingAddons;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public final class LatexUpgrades {
    private static final String[] ADDON_KINDS = {
            "speed", "efficiency", "processing"};

    /**
     * Returns -1 for empty or unrecognised stacks. The card ids are checked before the addon
     * tiers, and an addon matches when its tier for that kind is positive.
     */
    public static int kind(ItemStack stack) {
        if (stack.isEmpty()) return -1;
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (id.toString().equals("ae2:speed_card")) return 0;
        if (id.toString().equals("ae2cs:overload_card")) return 1;
        for (int i = 0; i < ADDON_KINDS.length; i++) {
            if (IndustrialForegoingAddons.machineTier(id, ADDON_KINDS[i]) > 0) return i + 2;
        }
        return -1;
    }

    /**
     * Cards allow up to 4 per slot; addons and unknown items allow 1.
     */
    public static int limit(ItemStack stack) { return kind(stack) < 2 && kind(stack) >= 0 ? 4 : 1; }
    /**
     * Cards and unknown items have tier 0.
     */
    public static int tier(ItemStack stack) {
        int kind = kind(stack);
        return kind >= 2 ? IndustrialForegoingAddons.machineTier(
                BuiltInRegistries.ITEM.getKey(stack.getItem()), ADDON_KINDS[kind - 2]) : 0;
    }

    /**
     * Validates the five machine-upgrade slots from {@code first}.
     */
    public static boolean accepts(Container inventory, int slot, ItemStack offered) {
        return accepts(inventory, slot, offered, 2);
    }

    /**
     * The slot must lie in `[first, first + 5)` and the item must be a known kind. The offered
     * slot itself is excluded from the duplicate scan, so an item of the same kind can replace the
     * one already there.
     */
    public static boolean accepts(Container inventory, int slot, ItemStack offered, int first) {
        int kind = LatexUpgrades.kind(offered);
        if (slot < first || slot >= first + 5 || kind < 0) return false;

        // Only one effective copy of each upgrade type may be installed.
        for (int i = first; i < first + 5; i++) {
            if (i != slot && kind(inventory.getItem(i)) == kind) return false;
        }
        return true;
    }
    public record Stats(int speed, int overload, int speedTier, int efficiencyTier, int processingTier) {
        /**
         * Processing tier t runs t + 1 operations in parallel, for example tier 2 gives 3; with no
         * processing tier it is 1.
         */
        public int parallel() { return processingTier > 0 ? processingTier + 1 : 1; }
        public int ticks(boolean rubber) {
            // Example: rubber with 4 speed cards gives 160 − 40 = 120 ticks. Speed tier 1 (×0.95)
            // makes that 114, and efficiency tier 2 (×0.8) makes it 91.2, which rounds up to 92.
            // Speed tier 2 gives ×0.9 and tier 3 gives ×0.8. The tiny subtraction stops
            // floating-point error just above a whole number from adding a tick. Both the base and
            // the result are at least 1.
            double base = rubber ? 160 - 10*speed - 20*overload : 1280 - 80*speed - 160*overload;
            double speedMultiplier = speedTier == 1 ? .95 : speedTier > 0 ? 1 - (speedTier - 1) * .1 : 1;
            double efficiencyMultiplier = efficiencyTier > 0 ? 1 - efficiencyTier * .1 : 1;
            return Math.max(1, (int) Math.ceil(Math.max(1, base)
                    * speedMultiplier * efficiencyMultiplier - 1.0e-9));
        }
    }
    public static Stats stats(Container inventory) { return stats(inventory, 2); }

    /**
     * Per kind, the highest value found wins. For cards that value is the stack count capped at 4;
     * for addons it is the tier.
     */
    public static Stats stats(Container inventory, int first) {
        int[] v = new int[5];
        for (int i = first; i < first + 5; i++) {
            ItemStack stack = inventory.getItem(i);
            int kind = kind(stack);
            if (kind >= 0) v[kind] = Math.max(v[kind],
                    kind < 2 ? Math.min(4, stack.getCount()) : tier(stack));
        }
        return new Stats(v[0], v[1], v[2], v[3], v[4]);
    }
    private LatexUpgrades() {}
}
