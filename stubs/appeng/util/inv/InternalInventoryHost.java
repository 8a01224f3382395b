// Stand-in for AE2's InternalInventoryHost: the owner told when an AppEngInternalInventory changes.
package appeng.util.inv;

import appeng.api.inventories.InternalInventory;

public interface InternalInventoryHost {
    void saveChangedInventory(AppEngInternalInventory inv);

    void onChangeInventory(AppEngInternalInventory inv, int slot);

    default boolean isClientSide() {
        return false;
    }
}
