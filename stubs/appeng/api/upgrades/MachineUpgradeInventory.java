// Stand-in for AE2's MachineUpgradeInventory: upgrade slots holding one card each, limited per card by Upgrades.
package appeng.api.upgrades;

import appeng.util.inv.AppEngInternalInventory;
import appeng.util.inv.InternalInventoryHost;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

final class MachineUpgradeInventory extends AppEngInternalInventory implements IUpgradeInventory {
    private final ItemLike machine;

    MachineUpgradeInventory(ItemLike machine, int slots, MachineUpgradesChanged changeCallback) {
        super(new InternalInventoryHost() {
            @Override
            public void saveChangedInventory(AppEngInternalInventory inv) {
            }

            @Override
            public void onChangeInventory(AppEngInternalInventory inv, int slot) {
                if (changeCallback != null) changeCallback.onUpgradesChanged();
            }
        }, slots, 1);
        this.machine = machine;
    }

    @Override
    public ItemLike getUpgradableItem() {
        return machine;
    }

    @Override
    public int getInstalledUpgrades(ItemLike upgradeCard) {
        int count = 0;
        for (ItemStack stack : this) {
            if (stack.getItem() == upgradeCard.asItem()) count += stack.getCount();
        }
        return count;
    }

    @Override
    public int getMaxInstalled(ItemLike upgradeCard) {
        return Upgrades.getMaxInstallable(upgradeCard, machine);
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        if (stack.isEmpty() || slot < 0 || slot >= size()) return false;
        ItemStack current = getStackInSlot(slot);
        int installed = getInstalledUpgrades(stack.getItem()) - (current.getItem() == stack.getItem() ? current.getCount() : 0);
        return installed < getMaxInstalled(stack.getItem());
    }

    @Override
    public void readFromNBT(CompoundTag data, String subtag, HolderLookup.Provider registries) {
        super.readFromNBT(data, subtag, registries);
    }

    @Override
    public void writeToNBT(CompoundTag data, String subtag, HolderLookup.Provider registries) {
        super.writeToNBT(data, subtag, registries);
    }
}
