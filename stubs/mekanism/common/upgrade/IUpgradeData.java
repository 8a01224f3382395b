// Stand-in for Mekanism's IUpgradeData: what a machine carries over when it is replaced by a higher tier.
package mekanism.common.upgrade;

public interface IUpgradeData {
}
