// Stand-in for AE2's IUpgradeableObject: something with upgrade card slots.
package appeng.api.upgrades;

public interface IUpgradeableObject {
    default IUpgradeInventory getUpgrades() {
        return UpgradeInventories.empty();
    }
}
