/*
 * Checks the parallel and duration figures that FactoryUpgradeMath and ReactorUpgradeMath derive
 * from card counts, including clamping and the floor of one tick.
 */
package com.zendetor;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class UpgradeMathTest {
    @Test
    void factoryCardsAddParallelAndCutTicks() {
        // With no cards the factory runs 8 parallel over 160 ticks; four and one of the first two
        // cards give 520 and 100.
        assertEquals(new FactoryUpgradeMath.Metrics(8, 160), FactoryUpgradeMath.calculate(0, 0, 0, 0));
        assertEquals(new FactoryUpgradeMath.Metrics(520, 100), FactoryUpgradeMath.calculate(4, 1, 0, 0));
        // Three of the third card add 128 each to the base 8, giving 392 parallel; with five of
        // the fourth the duration becomes 154.
        assertEquals(new FactoryUpgradeMath.Metrics(8 + 3 * 128, 154), FactoryUpgradeMath.calculate(0, 0, 3, 5));
        // The duration never drops below one tick.
        assertEquals(1, FactoryUpgradeMath.calculate(8, 8, 0, 0).durationTicks());
    }

    @Test
    void reactorCardsAreClampedToFour() {
        assertEquals(new ReactorUpgradeMath.Metrics(8, 160), ReactorUpgradeMath.calculate(0, 0));
        // Four of each reactor card give 1288 parallel and 40 ticks. Counts above four equal four,
        // and negative counts equal zero.
        assertEquals(new ReactorUpgradeMath.Metrics(1288, 40), ReactorUpgradeMath.calculate(4, 4));
        assertEquals(ReactorUpgradeMath.calculate(4, 4), ReactorUpgradeMath.calculate(9, 12));
        assertEquals(ReactorUpgradeMath.calculate(0, 1), ReactorUpgradeMath.calculate(-3, 1));
    }
}
