// Stand-in for mekanism.common.upgrade.IUpgradeData (skeleton: members are added from the mod's callers).
package mekanism.common.upgrade;

public class IUpgradeData {
}
