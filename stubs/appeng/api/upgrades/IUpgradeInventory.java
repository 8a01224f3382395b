// Stand-in for appeng.api.upgrades.IUpgradeInventory (skeleton: members are added from the mod's callers).
package appeng.api.upgrades;

public interface IUpgradeInventory {
}
