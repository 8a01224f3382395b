// Stand-in for AE2's IUpgradeInventory: the upgrade card slots of a machine, counting installed cards.
package appeng.api.upgrades;

import appeng.api.inventories.InternalInventory;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ItemLike;

public interface IUpgradeInventory extends InternalInventory {
    /** The machine (or item) these upgrades belong to. */
    ItemLike getUpgradableItem();

    /** How many of the card are installed. */
    int getInstalledUpgrades(ItemLike upgradeCard);

    /** How many of the card the machine accepts. */
    int getMaxInstalled(ItemLike upgradeCard);

    void readFromNBT(CompoundTag data, String subtag, HolderLookup.Provider registries);

    void writeToNBT(CompoundTag data, String subtag, HolderLookup.Provider registries);
}
