/*
 * Describes one Fusion Core recipe and plans crafts against the core inventory: the first unlocked
 * slots hold materials, slot 16 holds the injectors that set the unlocked count and installed
 * tier, and slot 17 holds the catalyst. prepareStep plans a single craft and lists its crafting
 * remainders. prepare and prepareBatch wrap it and require those remainders to fit back into the
 * material slots through returnRemainder. automaticLayout rearranges the supplied items into
 * candidate layouts and accepts one only if prepareStep succeeds on it. IngredientAllocation.find
 * supplies the assignment of required units to slots.
 */
package com.zendetor.fusion;

import com.zendetor.processing.IngredientAllocation;
import com.zendetor.processing.SeedRecipe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;

/** A Fusion Core recipe. */
public record CoreRecipe(
    ResourceLocation id,
    Ingredient catalyst,
    int catalystCount,
    int tier,
    long energyFE,
    List<Part> parts,
    ResultFactory factory
) {
    /**
     * List.copyOf makes parts unmodifiable, so later changes to the caller's list do not reach the
     * record.
     */
    public CoreRecipe { parts = List.copyOf(parts); }

    /** One input requirement; consume decides whether the matched items are used up. */
    public record Part(Ingredient ingredient, int count, boolean consume) {}

    /** Result of one craft together with the material and center slots as they are afterwards. */
    public record Plan(ItemStack result, List<ItemStack> materialsAfter, ItemStack centerAfter) {}

    public record Batch(List<ItemStack> results, List<ItemStack> materialsAfter, ItemStack centerAfter) {
        /**
         * One result per copy, so the copy count is the size of results.
         */
        public int copies() { return results.size(); }
    }

    @FunctionalInterface
    public interface ResultFactory {
        ItemStack assemble(Level level, HolderLookup.Provider registries, ItemStack catalyst, List<ItemStack> inputs, int tier);
    }

    /**
     * Tests the stack as if it held exactly count items, so the slot's real count plays no part; a
     * count of 0 or less never matches.
     */
    public static boolean accepts(Ingredient ingredient, int count, ItemStack stack) {
        return count > 0 && SeedRecipe.acceptsIngredient(ingredient, stack.copyWithCount(count));
    }

    /**
     * A requirement is usable only with 1 to 64 items and at least one listed item accepted at
     * that count.
     */
    private static boolean available(Ingredient ingredient, int count) {
        return count > 0 && count <= 64 && !ingredient.hasNoItems()
            && Arrays.stream(ingredient.getItems()).anyMatch(stack -> accepts(ingredient, count, stack));
    }

    public boolean available() {
        // Recipes outside tiers 0 to 3, with negative energy, or with an unusable catalyst or part
        // yield no step from prepareStep.
        return tier >= 0 && tier <= 3 && energyFE >= 0
            && available(catalyst, catalystCount)
            && parts.stream().allMatch(part -> available(part.ingredient, part.count));
    }

    /**
     * Splits each part into entries no larger than the smallest max stack size among accepted
     * items, first topping up earlier entries with the same ingredient and consume flag. With a
     * limit of 16, a part of 40 gives 16, 16 and 8; a later equal part of 10 fills the 8 up to 16
     * and adds a new entry of 2.
     */
    public List<Part> displayParts() {
        var out = new ArrayList<Part>();
        for (var part : parts) {
            int remaining = part.count;
            int limit = Arrays.stream(part.ingredient.getItems())
                .filter(stack -> accepts(part.ingredient, part.count, stack))
                .mapToInt(ItemStack::getMaxStackSize).min().orElse(1);
            for (int i = 0; i < out.size() && remaining > 0; i++) {
                var existing = out.get(i);
                if (existing.consume == part.consume && existing.ingredient.equals(part.ingredient)) {
                    int move = Math.min(remaining, Math.max(0, limit - existing.count));
                    if (move > 0) {
                        out.set(i, new Part(existing.ingredient, existing.count + move, existing.consume));
                        remaining -= move;
                    }
                }
            }
            while (remaining > 0) {
                int move = Math.min(remaining, limit);
                out.add(new Part(part.ingredient, move, part.consume));
                remaining -= move;
            }
        }
        return List.copyOf(out);
    }

    public Plan prepare(Level level, HolderLookup.Provider registries, Container inventory) {
        var step = prepareStep(level, registries, inventory);
        if (step == null) return null;
        // Remainders must fit back into the unlocked material slots, each capped by
        // CoreInventory.materialLimit for the parallel count, or no plan is made.
        int unlocked = CoreInjectors.unlocked(inventory.getItem(16));
        int machines = inventory instanceof CoreInventory core ? core.parallelLimit() : 1;
        for (var extra : step.returns()) {
            if (!returnRemainder(step.materialsAfter(), extra, unlocked, machines)) return null;
        }
        return new Plan(step.result(), List.copyOf(step.materialsAfter()), step.centerAfter());
    }

    /** Plans up to limit copies and keeps the largest run whose remainders still fit. */
    public Batch prepareBatch(Level level, HolderLookup.Provider registries, Container inventory, int limit, int machines) {
        // The single-craft path uses the inventory's own parallel limit rather than the machines
        // argument.
        if (limit == 1) {
            var plan = prepare(level, registries, inventory);
            return plan == null ? null : new Batch(List.of(plan.result()), plan.materialsAfter(), plan.centerAfter());
        }
        // Works on a copy with unbounded stack size, so repeated steps consume from it without
        // touching the real inventory.
        var view = workingInventory(inventory);
        int unlocked = CoreInjectors.unlocked(view.getItem(16));
        var results = new ArrayList<ItemStack>();
        var returns = new ArrayList<ItemStack>();
        Batch best = null;
        for (int i = 0; i < limit; i++) {
            var step = prepareStep(level, registries, view);
            if (step == null) break;
            // returnRemainder grows stacks in place, so it works on copies; otherwise placed
            // remainders would leak into the view and be consumed or counted again next step.
            var after = new ArrayList<>(step.materialsAfter().stream().map(ItemStack::copy).toList());
            returns.addAll(step.returns());
            results.add(step.result());
            boolean fits = true;
            // All remainders from every step so far must fit into this step's leftovers; a run
            // that does not fit is skipped, later longer runs are still tried, and the last run
            // that fits is returned.
            for (var extra : returns) {
                if (!returnRemainder(after, extra, unlocked, machines)) { fits = false; break; }
            }
            if (fits) best = new Batch(List.copyOf(results), List.copyOf(after), step.centerAfter());
            // Feeds the leftovers into the view so the next step consumes from what remains; slot
            // 16 stays as it was.
            for (int slot = 0; slot < 16; slot++) {
                view.setItem(slot, step.materialsAfter().get(slot));
            }
            view.setItem(17, step.centerAfter());
        }
        return best;
    }

    private static SimpleContainer workingInventory(Container inventory) {
        var view = new SimpleContainer(22) {
            @Override public int getMaxStackSize(ItemStack stack) { return Integer.MAX_VALUE; }
        };
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            view.setItem(slot, inventory.getItem(slot).copy());
        }
        return view;
    }

    private Step prepareStep(Level level, HolderLookup.Provider registries, Container inventory) {
        var injectors = inventory.getItem(16);
        int unlocked = CoreInjectors.unlocked(injectors);
        int installedTier = CoreInjectors.tier(injectors);
        var center = inventory.getItem(17);
        if (!available() || installedTier < tier
            || center.getCount() < catalystCount || !accepts(catalyst, catalystCount, center)) {
            return null;
        }

        // counts holds what each unlocked slot offers, and each required unit becomes one entry
        // carrying its part's slot mask, so a part of count 2 adds the same mask twice.
        var counts = new int[unlocked];
        for (int i = 0; i < counts.length; i++) counts[i] = inventory.getItem(i).getCount();
        var accepted = new ArrayList<boolean[]>();
        var partIndices = new ArrayList<Integer>();
        for (int part = 0; part < parts.size(); part++) {
            var ingredient = parts.get(part);
            var matches = new boolean[unlocked];
            for (int slot = 0; slot < unlocked; slot++) {
                matches[slot] = accepts(ingredient.ingredient, ingredient.count, inventory.getItem(slot));
            }
            for (int copy = 0; copy < ingredient.count; copy++) {
                accepted.add(matches);
                partIndices.add(part);
            }
        }
        // The returned array holds one slot index per unit and is read that way below; null means
        // the units cannot be covered.
        var assignment = IngredientAllocation.find(counts, accepted.toArray(boolean[][]::new));
        if (assignment == null) return null;

        var selected = new ArrayList<ItemStack>();
        for (int i = 0; i < parts.size(); i++) selected.add(ItemStack.EMPTY);
        var after = new ArrayList<ItemStack>();
        for (int slot = 0; slot < 16; slot++) {
            after.add(inventory.getItem(slot).copy());
        }
        // Gathers each part's units into one stack: the first unit sets the variant and each
        // further unit must share item and components, and only consumed parts shrink the
        // leftovers.
        for (int slot, offer = 0; offer < assignment.length; offer++) {
            int part = partIndices.get(offer);
            slot = assignment[offer];
            var source = inventory.getItem(slot);
            if (selected.get(part).isEmpty()) selected.set(part, source.copyWithCount(1));
            else if (ItemStack.isSameItemSameComponents(selected.get(part), source)) {
                selected.get(part).grow(1);
            } else {
                return null; // Mixed variants within one part are rejected.
            }
            if (parts.get(part).consume) after.get(slot).shrink(1);
        }

        // The factory gets the installed injector tier rather than the recipe's minimum tier, and
        // the catalyst trimmed to catalystCount.
        var result = factory.assemble(level, registries, center.copyWithCount(catalystCount), selected, installedTier);
        if (result.isEmpty() || result.getCount() > result.getMaxStackSize()) return null;
        var returns = new ArrayList<ItemStack>();
        // Each consumed unit with a crafting remainder adds its own one-item return, so 3 units of
        // a part yield 3 returns; kept parts add none.
        for (int part = 0; part < parts.size(); part++) {
            var stack = selected.get(part);
            if (!parts.get(part).consume || !stack.hasCraftingRemainingItem()) continue;
            for (int copy = 0; copy < stack.getCount(); copy++) {
                returns.add(stack.copyWithCount(1).getCraftingRemainingItem());
            }
        }
        // The catalyst adds one remainder per catalyst unit.
        if (center.hasCraftingRemainingItem()) {
            for (int copy = 0; copy < catalystCount; copy++) {
                returns.add(center.copyWithCount(1).getCraftingRemainingItem());
            }
        }
        // When catalystCount equals the center's count the center becomes empty.
        var centerAfter = center.copyWithCount(center.getCount() - catalystCount);
        return new Step(result.copy(), after, centerAfter, returns);
    }

    private record Step(ItemStack result, List<ItemStack> materialsAfter, ItemStack centerAfter, List<ItemStack> returns) {}

    /** Finds a slot layout for the largest number of copies the supplied items allow, or null. */
    public List<ItemStack> automaticLayout(Level level, HolderLookup.Provider registries, Container inventory) {
        int machines = inventory instanceof CoreInventory core ? core.parallelLimit() : 1;
        int unlocked = CoreInjectors.unlocked(inventory.getItem(16));
        if (CoreInjectors.tier(inventory.getItem(16)) < tier) return null;
        var supplied = new ArrayList<ItemStack>();
        for (int s = 0; s < unlocked; s++) supplied.add(inventory.getItem(s).copy());
        supplied.add(inventory.getItem(17).copy());
        for (var candidate : supplied) {
            if (!accepts(catalyst, catalystCount, candidate)
                || catalystCount > candidate.getMaxStackSize()) continue;
            int pooled = supplied.stream()
                .filter(stack -> ItemStack.isSameItemSameComponents(candidate, stack))
                .mapToInt(ItemStack::getCount).sum();
            // With 4 machines, 10 pooled items, a material limit of 64 and catalystCount 3, this
            // gives min(4, 10 / 3) = 3 copies.
            int maxCopies = Math.min(machines,
                Math.min(pooled, CoreInventory.materialLimit(candidate, machines)) / catalystCount);
            // Tries the most copies first, so the first layout found holds as many copies as the
            // supplied items allow for that candidate.
            for (int copies = maxCopies; copies > 0; copies--) {
                var layout = automaticLayout(level, registries, inventory, candidate, supplied, unlocked, machines,
                    copies * catalystCount);
                if (layout != null) return layout;
            }
        }
        return null;
    }

    private List<ItemStack> automaticLayout(
        Level level, HolderLookup.Provider registries, Container inventory, ItemStack candidate,
        List<ItemStack> supplied, int unlocked, int machines, int requiredCatalyst
    ) {
        // Removes the catalyst units from the copied stacks in order, so 7 needed from stacks of 4
        // and 5 leaves 0 and 2.
        var remaining = supplied.stream().map(ItemStack::copy).toList();
        int needed = requiredCatalyst;
        for (var stack : remaining) {
            if (needed <= 0 || !ItemStack.isSameItemSameComponents(candidate, stack)) continue;
            int move = Math.min(needed, stack.getCount());
            stack.shrink(move);
            needed -= move;
        }
        if (needed != 0) return null;
        var after = new ArrayList<ItemStack>();
        for (int s = 0; s < unlocked; s++) after.add(ItemStack.EMPTY);
        // The remaining items are packed into empty unlocked slots, merging like items up to the
        // material limit; if they do not fit, no layout exists at this copy count.
        for (var stack : remaining) {
            if (!returnRemainder(after, stack, unlocked, machines)) return null;
        }
        var view = workingInventory(inventory);
        for (int s = 0; s < unlocked; s++) view.setItem(s, after.get(s).copy());
        view.setItem(17, candidate.copyWithCount(requiredCatalyst));
        // Only one craft is simulated, checking that the layout can run and that its remainders
        // fit.
        var step = prepareStep(level, registries, view);
        if (step == null) return null;
        for (var extra : step.returns()) {
            if (!returnRemainder(step.materialsAfter(), extra, unlocked, machines)) return null;
        }
        var out = new ArrayList<ItemStack>();
        // The output covers slots 0 to 17, including an unchanged injector slot 16 and the new
        // center.
        for (int s = 0; s <= 17; s++) out.add(view.getItem(s).copy());
        return List.copyOf(out);
    }

    /**
     * Places a copy of extra in two passes, first topping up non-empty slots with the same item
     * and components, then filling empty slots, each up to CoreInventory.materialLimit for the
     * machine count. With a limit of 64, offering 10 beside a slot of 60 moves 4 there and 6 into
     * the first empty slot. after is changed in place even when the result is false.
     */
    private static boolean returnRemainder(List<ItemStack> after, ItemStack extra, int unlocked, int machines) {
        var offered = extra.copy();
        for (int pass = 0; pass < 2; pass++) {
            for (int s = 0; s < unlocked && !offered.isEmpty(); s++) {
                var slot = after.get(s);
                if (pass == 0 && !slot.isEmpty() && ItemStack.isSameItemSameComponents(slot, offered)) {
                    // Math.max keeps a slot already above its limit from receiving a negative
                    // move.
                    int move = Math.max(0, Math.min(offered.getCount(), CoreInventory.materialLimit(slot, machines) - slot.getCount()));
                    slot.grow(move);
                    offered.shrink(move);
                } else if (pass == 1 && slot.isEmpty()) {
                    int move = Math.min(offered.getCount(), CoreInventory.materialLimit(offered, machines));
                    after.set(s, offered.copyWithCount(move));
                    offered.shrink(move);
                }
            }
        }
        return offered.isEmpty();
    }
}
