// Stand-in for Draconic Evolution's EquipCfg: equipment settings (energy per harvested block; 0 costs nothing).
package com.brandon3055.draconicevolution.init;

public final class EquipCfg {
    public static int energyHarvest = 0;

    private EquipCfg() {
    }
}
