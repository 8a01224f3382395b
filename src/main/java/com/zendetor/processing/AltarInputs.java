/*
 * Maps the altar's nine input positions to container slots 0–2 and 8–13, tests whether a stack can
 * feed any seed recipe, and works out stack sizes for storing and ejecting items.
 */
package com.zendetor.processing;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class AltarInputs {
    public static final int COUNT = 9;
    /**
     * Input index i maps to container slot SLOTS[i]; isInput must cover exactly these slots.
     */
    private static final int[] SLOTS = { 0, 1, 2, 8, 9, 10, 11, 12, 13 };

    private AltarInputs() {
    }

    /**
     * input must be 0 to COUNT-1, or the array access throws.
     */
    public static int slot(int input) {
        return SLOTS[input];
    }

    public static boolean isInput(int slot) {
        return slot >= 0 && slot < 3 || slot >= 8 && slot < 14;
    }

    public static boolean accepts(List<SeedRecipe> recipes, ItemStack stack) {
        return !stack.isEmpty()
                && recipes.stream()
                        .anyMatch(recipe -> recipe.ingredients()
                                .stream()
                                .anyMatch(ingredient -> SeedRecipe.acceptsIngredient(ingredient, stack)));
    }

    /**
     * A null level accepts nothing.
     */
    public static boolean accepts(Level level, ItemStack stack) {
        return level != null && accepts(SeedRecipes.get(level), stack);
    }

    /**
     * The item's maximum stack size, or the existing count if an existing stack
     * of the same item is already larger.
     */
    public static int storageLimit(ItemStack existing, ItemStack incoming) {
        // For example, with a max stack of 64 and an existing matching stack of 100, the limit is
        // 100.
        return Math.max(
                incoming.getMaxStackSize(),
                ItemStack.isSameItemSameComponents(existing, incoming) ? existing.getCount() : 0);
    }

    public static void splitForExit(ItemStack stack, Consumer<ItemStack> destination) {
        // Works on a copy, so the caller's stack is unchanged; 150 items with a max stack of 64 go
        // out as 64, 64 and 22.
        ItemStack remaining = stack.copy();
        while (!remaining.isEmpty()) {
            destination.accept(remaining.split(remaining.getMaxStackSize()));
        }
    }
}
