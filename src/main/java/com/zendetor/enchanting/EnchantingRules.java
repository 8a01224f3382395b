/*
 * Decides which enchantments one item may receive, at what cost, and builds the enchanted result.
 * Callers pass a catalog from catalog() and a desired map from enchantment id to target level. The
 * private selection step checks the whole map against applicability, max level, no downgrade and
 * mutual compatibility, and yields the sorted upgrades plus a flat cost. cost, configuredCost,
 * validTargets and result all reuse it. result then re-reads the output's enchantments to confirm
 * that nothing was lost or missed.
 */
package com.zendetor.enchanting;

import com.zendetor.processing.MachineProcessingRecipes;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.Level;

/** Registry-backed enchantment target validation, cost, and result application. */
public final class EnchantingRules {
    /**
     * Charged per level added above the current one: raising a level 2 enchantment to 5 costs 3 ×
     * 8000 = 24000.
     */
    public static final long AE_PER_LEVEL = 8_000;

    private EnchantingRules() {}

    /**
     * Sorted by id string so the order is stable between calls; id() throws if a holder has no
     * registry key.
     */
    public static List<Holder<Enchantment>> catalog(Level level) {
        return level.registryAccess().registryOrThrow(Registries.ENCHANTMENT).holders()
                .map(holder -> (Holder<Enchantment>) holder)
                .sorted(Comparator.comparing(holder -> id(holder).toString())).toList();
    }

    /**
     * Enchanted books are refused outright; plain books pass here and are handled in applicable.
     */
    public static boolean accepts(ItemStack stack) {
        return !stack.isEmpty() && !stack.is(Items.ENCHANTED_BOOK);
    }

    public static int existingLevel(ItemStack stack, Holder<Enchantment> enchantment) {
        return EnchantmentHelper.getEnchantmentsForCrafting(stack).getLevel(enchantment);
    }

    public static int maxLevel(Holder<Enchantment> enchantment) {
        return enchantment.value().getMaxLevel();
    }

    public static boolean applicable(ItemStack stack, Holder<Enchantment> enchantment) {
        // A plain book takes any enchantment, while other items must report support themselves.
        return accepts(stack) && (stack.is(Items.BOOK) || stack.supportsEnchantment(enchantment));
    }

    /**
     * True when the enchantment conflicts with one already on the stack above level 0, or with
     * another desired entry above 0. Comparing against itself is skipped, so re-selecting an
     * existing enchantment is not a conflict. Desired ids that are not in the catalog are ignored
     * here.
     */
    public static boolean blocked(ItemStack stack, Holder<Enchantment> enchantment,
                                  Map<ResourceLocation, Integer> desired, List<Holder<Enchantment>> catalog) {
        ItemEnchantments existing = EnchantmentHelper.getEnchantmentsForCrafting(stack);
        for (Holder<Enchantment> retained : existing.keySet()) {
            if (existing.getLevel(retained) > 0 && !enchantment.equals(retained)
                    && !Enchantment.areCompatible(enchantment, retained)) return true;
        }
        for (Holder<Enchantment> selected : catalog) {
            Integer level = desired.get(id(selected));
            if (level != null && level > 0 && !enchantment.equals(selected)
                    && !Enchantment.areCompatible(enchantment, selected)) return true;
        }
        return false;
    }

    /**
     * Returns 0 for an invalid selection, whereas configuredCost returns -1.
     */
    public static long cost(ItemStack stack, Map<ResourceLocation, Integer> desired,
                            List<Holder<Enchantment>> catalog) {
        Selection selection = selection(stack, desired, catalog);
        return selection == null ? 0 : selection.cost();
    }

    /**
     * The "enchanting" machine recipes can forbid an enchantment, which makes the whole cost -1,
     * or override its per-level energy, with AE_PER_LEVEL as the fallback. Raising from 1 to 3
     * with a configured 5000.4 adds 2 × 5000 = 10000.
     */
    public static long configuredCost(Level level, ItemStack stack, Map<ResourceLocation, Integer> desired,
                                      List<Holder<Enchantment>> catalog) {
        Selection selection = selection(stack, desired, catalog);
        if (selection == null) return -1;
        var recipes = MachineProcessingRecipes.forMachine(level, "enchanting");
        long total = 0;
        for (EnchantmentInstance upgrade : selection.upgrades()) {
            ResourceLocation id = id(upgrade.enchantment);
            if (!recipes.allows(id)) return -1;
            total += (upgrade.level - existingLevel(stack, upgrade.enchantment))
                    * Math.round(recipes.energy(id, AE_PER_LEVEL));
        }
        return total;
    }

    public static boolean validTargets(ItemStack stack, Map<ResourceLocation, Integer> desired,
                                       List<Holder<Enchantment>> catalog) {
        return selection(stack, desired, catalog) != null;
    }

    /** Applies the selected upgrades through the item and rejects results that lose or miss levels. */
    public static ItemStack result(ItemStack source, Map<ResourceLocation, Integer> desired,
                                   List<Holder<Enchantment>> catalog) {
        Selection selection = selection(source, desired, catalog);
        if (selection == null) return ItemStack.EMPTY;
        // Works on a copy so the source stack is untouched; the item's own applyEnchantments
        // decides the output, for example turning a book into an enchanted book.
        ItemStack output = source.getItem().applyEnchantments(source.copy(), selection.upgrades());
        // Rejects an empty or stacked output, and a book that did not become an enchanted book.
        if (output.isEmpty() || output.getCount() != 1
                || source.is(Items.BOOK) && !output.is(Items.ENCHANTED_BOOK)) return ItemStack.EMPTY;
        ItemEnchantments before = EnchantmentHelper.getEnchantmentsForCrafting(source);
        ItemEnchantments after = EnchantmentHelper.getEnchantmentsForCrafting(output);
        // Any enchantment whose level dropped in the output rejects the result.
        for (Holder<Enchantment> retained : before.keySet())
            if (after.getLevel(retained) < before.getLevel(retained)) return ItemStack.EMPTY;
        for (EnchantmentInstance upgrade : selection.upgrades())
            if (after.getLevel(upgrade.enchantment) < upgrade.level) return ItemStack.EMPTY;
        return output;
    }

    /**
     * Holders without a registry key, such as direct holders, raise IllegalArgumentException.
     */
    public static ResourceLocation id(Holder<Enchantment> enchantment) {
        return enchantment.unwrapKey().orElseThrow(() -> new IllegalArgumentException(
                "Enchanting choices must belong to the enchantment registry")).location();
    }

    private static Selection selection(ItemStack stack, Map<ResourceLocation, Integer> desired,
                                       List<Holder<Enchantment>> catalog) {
        // Null means nothing to do: an empty stack or enchanted book, a stack count other than 1,
        // or no desired entries.
        if (!accepts(stack) || stack.getCount() != 1 || desired.isEmpty()) return null;
        Map<ResourceLocation, Holder<Enchantment>> lookup = new HashMap<>();
        catalog.forEach(entry -> lookup.put(id(entry), entry));
        List<EnchantmentInstance> upgrades = new ArrayList<>();
        long levels = 0;
        for (var entry : desired.entrySet()) {
            Holder<Enchantment> enchantment = lookup.get(entry.getKey());
            Integer target = entry.getValue();
            // One unknown id, or one null or negative target, invalidates the whole selection.
            if (enchantment == null || target == null || target < 0) return null;
            // A target of 0 means unselected; blocked ignores such entries as well.
            if (target == 0) continue;
            int current = existingLevel(stack, enchantment);
            // A target below the current level would remove levels and is rejected; a target equal
            // to the current level is still checked but adds no upgrade.
            if (target < current || target > maxLevel(enchantment)
                    || !applicable(stack, enchantment)
                    || blocked(stack, enchantment, desired, catalog)) return null;
            if (target > current) {
                // Widened before subtracting so the running total is kept in long.
                levels += (long) target - current;
                upgrades.add(new EnchantmentInstance(enchantment, target));
            }
        }
        // A selection that raises no level yields null, so there is nothing to charge or apply.
        if (levels == 0) return null;
        // Sorting by id makes the upgrade order, and the configuredCost iteration, independent of
        // the map's order.
        upgrades.sort(Comparator.comparing(upgrade -> id(upgrade.enchantment).toString()));
        return new Selection(levels * AE_PER_LEVEL, List.copyOf(upgrades));
    }

    private record Selection(long cost, List<EnchantmentInstance> upgrades) {}
}
