/*
 * Unit checks on the GeneBankTraits table, independent of any world. Costs are cumulative and
 * out-of-range levels clamp; order, count, maxima and translation keys match the constants.
 */
package com.zendetor.genebank;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class GeneBankTraitsTest {
    @Test
    void costIsCumulativeAndLevelsAreClamped() {
        assertEquals(1, GeneBankTraits.PRODUCTIVITY.cost(0));
        assertEquals(41, GeneBankTraits.PRODUCTIVITY.cost(2));
        // Level 7 is above WEATHER's top level, so it is clamped and costs the same as level 2.
        assertEquals(GeneBankTraits.WEATHER.cost(2), GeneBankTraits.WEATHER.cost(7));
        // A negative level clamps to level 0, whose cost is 1.
        assertEquals(1, GeneBankTraits.WEATHER.cost(-1));
        // An out-of-range level such as 99 still yields a fixed color rather than failing.
        assertEquals(0xff991f32, GeneBankTraits.BEHAVIOR.color(99));
    }

    @Test
    void orderAndCountMatchTheConstants() {
        assertEquals(GeneBankTraits.values().length, GeneBankTraits.COUNT);
        assertEquals(GeneBankTraits.TEMPER, GeneBankTraits.at(3));
        assertEquals(3, GeneBankTraits.TEMPER.maximum());
        assertEquals("gui.ae2mm.gene_bank.endurance", GeneBankTraits.ENDURANCE.key());
    }
}
