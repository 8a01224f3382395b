/*
 * Gives any implementing object one accessor that returns an AE2 grid.
 */
package com.zendetor.power;

import appeng.api.networking.IGrid;

public interface HiddenEnergyGrid {
    IGrid amm$energyGrid();
}
