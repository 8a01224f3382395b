/*
 * Assigns each ingredient a slot that accepts it, without using any slot more times than its
 * available count, by searching for augmenting paths. find returns the slot index for each
 * ingredient, or null if some ingredient cannot be placed.
 */
package com.zendetor.processing;

import java.util.Arrays;

public final class IngredientAllocation {
    private IngredientAllocation() {
    }

    public static int[] find(int[] available, boolean[][] accepts) {
        int[] assigned = new int[accepts.length];
        Arrays.fill(assigned, -1);
        int[] used = new int[available.length];
        for (int ingredient = 0; ingredient < accepts.length; ingredient++) {
            // Each ingredient's search gets a fresh visited array, so a slot is tried at most once
            // per search.
            if (!assign(ingredient, available, used, accepts, assigned, new boolean[available.length])) {
                return null;
            }
        }
        return assigned;
    }

    private static boolean assign(int ingredient, int[] available, int[] used, boolean[][] accepts, int[] assigned, boolean[] visited) {
        for (int slot = 0; slot < available.length; slot++) {
            if (!accepts[ingredient][slot] || visited[slot]) {
                continue;
            }
            visited[slot] = true;
            if (used[slot] < available[slot]) {
                used[slot]++;
                assigned[ingredient] = slot;
                return true;
            }
            // If the slot is full, this tries to move an ingredient already in it elsewhere; the
            // freed place goes to this ingredient, so used[slot] stays the same. Example: slot 0
            // holds one item, ingredient 0 accepts slots 0 and 1, and ingredient 1 accepts only
            // slot 0, so ingredient 0 moves to slot 1.
            for (int other = 0; other < assigned.length; other++) {
                if (assigned[other] == slot && assign(other, available, used, accepts, assigned, visited)) {
                    assigned[ingredient] = slot;
                    return true;
                }
            }
        }
        return false;
    }
}
