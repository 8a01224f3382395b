// Stand-in for com.moakiee.ae2lt.machine.lightningchamber.LightningSimulationChamberInventory (skeleton: members are added from the mod's callers).
package com.moakiee.ae2lt.machine.lightningchamber;

public class LightningSimulationChamberInventory {
}
