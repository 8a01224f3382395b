// Stand-in for AE2's UpgradeInventories: creates the upgrade slots of machines.
package appeng.api.upgrades;

import net.minecraft.world.item.Items;

public final class UpgradeInventories {
    private UpgradeInventories() {
    }

    public static IUpgradeInventory forMachine(net.minecraft.world.level.ItemLike machineType, int maxUpgrades,
            MachineUpgradesChanged changeCallback) {
        return new MachineUpgradeInventory(machineType, maxUpgrades, changeCallback);
    }

    /**
     * Builds a new zero-slot inventory on each call; AE2 returns one shared empty instance.
     */
    public static IUpgradeInventory empty() {
        return new MachineUpgradeInventory(Items.AIR, 0, null);
    }
}
