// Stand-in for com.moakiee.ae2lt.lightning.strike.StructureRequirement (skeleton: members are added from the mod's callers).
package com.moakiee.ae2lt.lightning.strike;

public class StructureRequirement {
}
