// Stand-in for JEI's ITickTimer: a value that climbs (or falls) over a cycle of game ticks.
package mezz.jei.api.gui;

/**
 * JEI's timer also declares getMaxValue.
 */
public interface ITickTimer {
    int getValue();
}
