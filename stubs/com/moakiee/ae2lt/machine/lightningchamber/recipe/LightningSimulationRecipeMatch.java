// Stand-in for AE2 Lightning Tech's LightningSimulationRecipeMatch: how many items one run takes from each input slot.
package com.moakiee.ae2lt.machine.lightningchamber.recipe;

public record LightningSimulationRecipeMatch(int[] consumption) {
    public int getConsumptionForSlot(int slot) {
        return slot >= 0 && slot < consumption.length ? consumption[slot] : 0;
    }
}
