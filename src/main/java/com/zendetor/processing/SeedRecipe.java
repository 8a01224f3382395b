/*
 * Holds one altar recipe: a width-by-height grid of ingredients with a per-cell item quantity, the
 * cell each ingredient occupies on a 3x3 display, an energy cost, and a wrapped crafting recipe
 * that decides the result. `prepare` reads the altar input slots and first checks that each
 * ingredient has a stocked slot that accepts it. It then expands quantities into one demand per
 * item and asks `IngredientAllocation.find` for a slot per demand. The picks form a positioned
 * `CraftingInput`, which must match the wrapped recipe before it is assembled. Consumption and
 * remainder placement are then simulated on copies of the slots, and the outcome is returned as a
 * `Plan`, or null at the first failed step. The shorter constructors chain down to the full one,
 * filling in default quantities, display cells and energy.
 */
package com.zendetor.processing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.Level;

public record SeedRecipe(
        ResourceLocation id,
        Recipe<CraftingInput> source,
        List<Ingredient> ingredients,
        int width,
        int height,
        List<Integer> quantities,
        List<Integer> displayCells,
        double energy) {

    /**
     * Default quantity is 1 per non-empty ingredient and 0 per empty one.
     */
    public SeedRecipe(ResourceLocation id, Recipe<CraftingInput> source, List<Ingredient> ingredients, int width, int height) {
        this(id, source, ingredients, width, height,
                ingredients.stream().map(ingredient -> ingredient.isEmpty() ? 0 : 1).toList());
    }

    public SeedRecipe(ResourceLocation id, Recipe<CraftingInput> source, List<Ingredient> ingredients,
            int width, int height, List<Integer> quantities) {
        // For grids up to 3x3, each index is mapped by row and column into a 3-wide grid; for
        // example, width 2, index 3 is row 1, column 1, which is cell 4. Larger grids keep the raw
        // index, and `displayInputs` drops cells outside 0 to 8.
        this(id, source, ingredients, width, height, quantities, IntStream.range(0, ingredients.size())
                .map(index -> width <= 3 && height <= 3 ? 3 * (index / width) + index % width : index).boxed().toList());
    }

    public SeedRecipe(ResourceLocation id, Recipe<CraftingInput> source, List<Ingredient> ingredients,
            int width, int height, List<Integer> quantities, List<Integer> displayCells) {
        this(id, source, ingredients, width, height, quantities, displayCells, InfusionTiming.AE_PER_CRAFT);
    }

    public SeedRecipe(ResourceLocation id, Recipe<CraftingInput> source, List<Ingredient> ingredients,
            int width, int height, List<Integer> quantities, List<Integer> displayCells, double energy) {
        // All three lists are stored as unmodifiable copies, so later changes to the caller's
        // lists do not reach the record.
        ingredients = List.copyOf(ingredients);
        quantities = List.copyOf(quantities);
        displayCells = List.copyOf(displayCells);
        if (displayCells.size() != ingredients.size())
            throw new IllegalArgumentException("Invalid display layout: " + id);
        // Ingredients must exactly fill the grid, quantities must match them one to one, and no
        // quantity may be negative; a quantity of 0 is allowed.
        if (ingredients.size() != width * height || quantities.size() != ingredients.size()
                || quantities.stream().anyMatch(count -> count < 0))
            throw new IllegalArgumentException("Invalid altar recipe dimensions or quantities: " + id);

        this.id = id;
        this.source = source;
        this.ingredients = ingredients;
        this.width = width;
        this.height = height;
        this.quantities = quantities;
        this.displayCells = displayCells;
        this.energy = energy;
    }

    /** Returns the ingredients laid out on a 3x3 display grid. */
    public List<DisplayIngredient> displayInputs() {
        // Cells with no ingredient keep an empty ingredient with count 0.
        var cells = new ArrayList<>(Collections.nCopies(9,
                new DisplayIngredient(Ingredient.EMPTY, 0)));
        for (int i = 0; i < ingredients.size(); i++) {
            int cell = displayCells.get(i);
            // Out-of-range cells are skipped, and when two ingredients share a cell, the later one
            // wins.
            if (cell >= 0 && cell < 9)
                cells.set(cell, new DisplayIngredient(ingredients.get(i), quantities.get(i)));
        }
        return List.copyOf(cells);
    }

    public record DisplayIngredient(Ingredient ingredient, int count) {
        public List<ItemStack> stacks() {
            // Each shown stack takes the required quantity as its count.
            if (count == 0 || ingredient.isEmpty()) return List.of();
            // Hide the barrier placeholders that stand in for empty tags.
            return Arrays.stream(ingredient.getItems())
                    .filter(stack -> !stack.isEmpty() && !isMissingTagPlaceholder(stack))
                    .map(stack -> stack.copyWithCount(count))
                    .toList();
        }
    }

    /**
     * Checks that every required ingredient has at least one real item it accepts;
     * ingredients with no items or only empty-tag placeholders are unavailable.
     */
    public boolean hasAvailableIngredients() {
        for (int slot = 0; slot < ingredients.size(); slot++) {
            // Ingredients required zero times are never consumed, so they cannot make the recipe
            // unavailable.
            if (quantities.get(slot) <= 0) continue;
            Ingredient ingredient = ingredients.get(slot);
            // The ingredient must also accept the listed stack itself, so it needs at least one
            // real option that both appears in its list and passes its own test.
            if (ingredient.hasNoItems() || Arrays.stream(ingredient.getItems()).noneMatch(stack ->
                    !stack.isEmpty() && !isMissingTagPlaceholder(stack) && ingredient.test(stack))) return false;
        }
        return true;
    }

    /** Detects the named barrier stack shown in place of an empty tag. */
    private static boolean isMissingTagPlaceholder(ItemStack stack) {
        var name = stack.get(DataComponents.CUSTOM_NAME);
        // Detection relies on a barrier item whose custom name begins with "Empty Tag: ".
        return stack.is(Items.BARRIER) && name != null && name.getString().startsWith("Empty Tag: ");
    }

    /** A barrier is accepted only when the ingredient lists a barrier that is not an empty-tag placeholder. */
    public static boolean acceptsIngredient(Ingredient ingredient, ItemStack stack) {
        // Non-barrier stacks only need to pass the ingredient's test; a barrier also needs a
        // genuine barrier option, so an empty-tag placeholder never matches a real barrier in a
        // slot.
        return !stack.isEmpty() && !ingredient.isEmpty() && ingredient.test(stack)
                && (!stack.is(Items.BARRIER) || Arrays.stream(ingredient.getItems())
                .anyMatch(option -> option.is(Items.BARRIER) && !isMissingTagPlaceholder(option)));
    }

    public Plan prepare(Level level, Container inventory) {
        // Uses the level's own registry access for assembling the result.
        return prepare(level, level.registryAccess(), inventory);
    }

    public Plan prepare(Level level, HolderLookup.Provider registries, Container inventory) {
        if (!hasAvailableIngredients()) return null;
        var expanded = new ArrayList<Integer>();
        var accepted = new ArrayList<boolean[]>();
        // `available[i]` is the item count in altar input `i`, read through `AltarInputs.slot`.
        int[] available = new int[AltarInputs.COUNT];
        for (int slot = 0; slot < available.length; slot++)
            available[slot] = inventory.getItem(AltarInputs.slot(slot)).getCount();
        // Quick rejection: if quantities 2, 1 and 0 demand 3 items but the slots hold only 1 and
        // 1, no allocation can succeed.
        if (quantities.stream().mapToLong(Integer::longValue).sum() > Arrays.stream(available).sum()) return null;
        for (int ingredientIndex = 0; ingredientIndex < ingredients.size(); ingredientIndex++) {
            var ingredient = ingredients.get(ingredientIndex);
            // Empty ingredients create no demand, whatever their quantity.
            if (ingredient.isEmpty()) continue;
            var options = new boolean[available.length];
            boolean usable = false;
            for (int slot = 0; slot < available.length; slot++) {
                options[slot] = acceptsIngredient(ingredient, inventory.getItem(AltarInputs.slot(slot)));
                usable |= options[slot] && available[slot] > 0;
            }
            // Every ingredient needs at least one stocked slot that accepts it.
            if (!usable) return null;
            // An ingredient with quantity 3 adds three entries, all sharing the same options
            // array, so `expanded` and `accepted` stay parallel, with one entry per item to take.
            for (int item = 0; item < quantities.get(ingredientIndex); item++) {
                expanded.add(ingredientIndex);
                accepted.add(options);
            }
        }
        // Each entry of `selected` is used as the input slot index for the matching demand, and
        // null means no assignment was found.
        int[] selected = IngredientAllocation.find(available, accepted.toArray(boolean[][]::new));
        if (selected == null) return null;

        List<ItemStack> crafting = new ArrayList<>();
        // Records the last slot picked for each ingredient, or -1 for ingredients with no picks;
        // remainders start their search from this slot.
        int[] sourceSlot = new int[ingredients.size()];
        Arrays.fill(sourceSlot, -1);
        for (int i = 0; i < ingredients.size(); i++) crafting.add(ItemStack.EMPTY);
        for (int pick = 0; pick < selected.length; pick++) {
            int ingredientIndex = expanded.get(pick);
            sourceSlot[ingredientIndex] = selected[pick];
            var input = inventory.getItem(AltarInputs.slot(selected[pick]));
            // The first pick seeds the cell with one item and later picks add to it, so the cell's
            // count ends up equal to the quantity. Picks of a different item or components for the
            // same ingredient end the plan.
            if (crafting.get(ingredientIndex).isEmpty()) crafting.set(ingredientIndex, input.copyWithCount(1));
            else if (ItemStack.isSameItemSameComponents(crafting.get(ingredientIndex), input)) crafting.get(ingredientIndex).grow(1);
            else return null;
        }
        // `ofPositioned` trims empty borders and reports the `top` and `left` offsets of the
        // trimmed input within the full grid.
        var positioned = CraftingInput.ofPositioned(width, height, crafting);
        var input = positioned.input();
        // Matching, assembly and remainders all use the same crafting input.
        if (!source.matches(input, level)) return null;
        var result = source.assemble(input, registries);
        // An empty result, or one larger than its maximum stack size, ends the plan.
        if (result == null || result.isEmpty() || result.getCount() > result.getMaxStackSize()) return null;

        // The simulation works on copies, so `inventory` itself is not changed by `prepare`.
        var after = new ArrayList<ItemStack>();
        for (int slot = 0; slot < available.length; slot++)
            after.add(inventory.getItem(AltarInputs.slot(slot)).copy());
        // A slot picked twice loses two items.
        for (int slot : selected) after.get(slot).shrink(1);
        var remaining = source.getRemainingItems(input);
        for (int position = 0; position < remaining.size(); position++) {
            var remainder = remaining.get(position);
            if (remainder.isEmpty()) continue;
            // Maps a position in the trimmed input back to the full grid: with width 3, trimmed
            // width 2, left 1 and top 0, position 3 is row 1, column 1, giving (1 + 0) * 3 + 1 + 1
            // = 5.
            int compactSlot = ((position / input.width()) + positioned.top()) * width
                    + (position % input.width()) + positioned.left();
            int preferred = sourceSlot[compactSlot];
            // If any remainder cannot fit, the whole plan fails rather than dropping the item.
            if (!placeRemainder(after, remainder.copy(), preferred)) return null;
        }
        return new Plan(result.copy(), List.copyOf(after), energy);
    }

    /** Places a remainder onto matching stacks first, then into empty slots, starting at the preferred slot. */
    private static boolean placeRemainder(List<ItemStack> inventory, ItemStack remainder, int preferred) {
        // With no preferred slot, the search starts at slot 0.
        if (preferred < 0) preferred = 0;
        for (int pass = 0; pass < 2 && !remainder.isEmpty(); pass++)
            for (int step = 0; step < inventory.size(); step++) {
                // Search order wraps around from the preferred slot: with 4 slots and preferred
                // slot 2, the order is 2, 3, 0, 1.
                int slot = (preferred + step) % inventory.size();
                var current = inventory.get(slot);
                // The first pass only tops up matching stacks; the second pass fills empty slots.
                // This order keeps empty slots free while matching stacks still have room.
                if (pass == 0 && !current.isEmpty() && ItemStack.isSameItemSameComponents(current, remainder)) {
                    // The lower bound of 0 keeps an already overfull stack from giving a negative
                    // amount.
                    int added = Math.max(0, Math.min(remainder.getCount(), current.getMaxStackSize() - current.getCount()));
                    current.grow(added);
                    remainder.shrink(added);
                } else if (pass == 1 && current.isEmpty()) {
                    // Each empty slot receives at most one full stack, so a large remainder
                    // spreads over several empty slots.
                    int added = Math.min(remainder.getCount(), remainder.getMaxStackSize());
                    inventory.set(slot, remainder.copyWithCount(added));
                    remainder.shrink(added);
                }
            }
        return remainder.isEmpty();
    }

    public record Plan(ItemStack result, List<ItemStack> inputsAfter, double energyCost) {
        /**
         * Without an explicit cost, the plan uses `InfusionTiming.AE_PER_CRAFT`.
         */
        public Plan(ItemStack result, List<ItemStack> inputsAfter) {
            this(result, inputsAfter, InfusionTiming.AE_PER_CRAFT);
        }
    }
}
