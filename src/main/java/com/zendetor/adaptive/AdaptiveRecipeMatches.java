/*
 * Caches recipe matching in front of NativeRecipes. candidates compares the recipe list by
 * identity and the selector, item inputs and fluid by content against stored copies. Any
 * difference rebuilds the candidate list and discards every cached match. match caches
 * recipe.match results per recipe object, separately for one copy and for other copy counts. Its
 * keys ignore slots and fluid, so candidates must run with the current inputs first.
 */
package com.zendetor.adaptive;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;

/** 缓存候选配方和匹配结果，只在目录、输出选择或输入内容变化时重新计算。 */
public final class AdaptiveRecipeMatches {
    private List<NativeRecipes.Entry> catalog;
    private List<NativeRecipes.Entry> candidates;
    private List<ItemStack> inputs;
    private FluidStack fluid = FluidStack.EMPTY;
    private ItemStack selector = ItemStack.EMPTY;
    /**
     * Identity maps key on the entry object itself, so two equal entries are cached separately.
     */
    private final Map<NativeRecipes.Entry, int[]> single = new IdentityHashMap<>();
    private final Map<NativeRecipes.Entry, Map<Integer, int[]>> bulk = new IdentityHashMap<>();

    /** 物品或流体输入为空时，只保留不需要对应输入的配方。 */
    public List<NativeRecipes.Entry> candidates(List<NativeRecipes.Entry> recipes, List<ItemStack> slots,
            FluidStack inputFluid, ItemStack outputSelector) {
        boolean changed = catalog != recipes || !ItemStack.matches(selector, outputSelector);
        if (changed) {
            catalog = recipes;
            selector = outputSelector.copy();
        }
        if (inputs == null || !ItemStack.listMatches(inputs, slots) || !FluidStack.matches(fluid, inputFluid)) {
            // Copies are stored so that later mutation of the caller's stacks still registers as a
            // change.
            inputs = slots.stream().map(ItemStack::copy).toList();
            fluid = inputFluid.copy();
            changed = true;
        }
        if (changed) {
            List<NativeRecipes.Entry> selected = selector.isEmpty()
                    ? recipes : FakeRecipes.select(recipes, selector);
            boolean emptyItems = inputs.stream().allMatch(ItemStack::isEmpty);
            // With no items, only recipes without item inputs remain. With no fluid, only recipes
            // needing zero fluid remain. When both are empty, both filters apply.
            if (emptyItems || fluid.isEmpty()) {
                candidates = selected.stream()
                        .filter(recipe -> (!emptyItems || recipe.items().isEmpty())
                                && (!fluid.isEmpty() || recipe.fluidAmount() == 0))
                        .toList();
            } else {
                candidates = selected;
            }
            single.clear();
            bulk.clear();
        }
        return candidates;
    }

    public int[] match(NativeRecipes.Entry recipe, List<ItemStack> slots, FluidStack inputFluid, int copies) {
        if (copies == 1) {
            // containsKey is used instead of a get-null check, so a null match result would still
            // count as cached.
            if (!single.containsKey(recipe)) single.put(recipe, recipe.match(slots, inputFluid, 1));
            return single.get(recipe);
        }
        var results = bulk.computeIfAbsent(recipe, ignored -> new HashMap<>());
        if (!results.containsKey(copies)) {
            // Each recipe keeps at most 32 copy counts. Reaching that limit drops them all before
            // the new entry is added.
            if (results.size() >= 32) results.clear();
            results.put(copies, recipe.match(slots, inputFluid, copies));
        }
        return results.get(copies);
    }
}
