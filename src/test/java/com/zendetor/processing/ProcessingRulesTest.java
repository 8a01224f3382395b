/*
 * Checks two pure helpers against fixed inputs. IngredientAllocation.find gives each ingredient a
 * slot that accepts it, using each slot no more often than its count allows, and returns null when
 * no such assignment exists. InfusionTiming.duration falls as its two counts grow and is never
 * below one tick.
 */
package com.zendetor.processing;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class ProcessingRulesTest {
    @Test
    void allocationMovesAnEarlierIngredientToFreeASlot() {
        // Ingredient 0 fits slots 0 and 1, ingredient 1 only slot 0: 0 must move to slot 1.
        boolean[][] accepts = {{true, true}, {true, false}};
        assertArrayEquals(new int[] {1, 0}, IngredientAllocation.find(new int[] {1, 1}, accepts));
    }

    @Test
    void allocationUsesASlotAsOftenAsItHoldsItems() {
        boolean[][] accepts = {{true}, {true}, {true}};
        assertArrayEquals(new int[] {0, 0, 0}, IngredientAllocation.find(new int[] {3}, accepts));
        // Three ingredients would need three uses of a slot that holds only two, so no allocation
        // exists.
        assertNull(IngredientAllocation.find(new int[] {2}, accepts));
        assertNull(IngredientAllocation.find(new int[] {5, 5}, new boolean[][] {{false, false}}));
    }

    @Test
    void infusionDurationFallsWithCardsToOneTick() {
        assertEquals(80, InfusionTiming.duration(0, 0));
        assertEquals(28, InfusionTiming.duration(2, 1));
        assertEquals(1, InfusionTiming.duration(4, 4));
    }
}
