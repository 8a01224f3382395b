// Stand-in for AE2's IBasicCellItem: an item that is a byte/type-limited storage cell for one key type.
package appeng.api.storage.cells;

import appeng.api.stacks.AEKeyType;

import net.minecraft.world.item.ItemStack;

public interface IBasicCellItem {
    AEKeyType getKeyType();

    int getBytes(ItemStack cell);

    int getBytesPerType(ItemStack cell);

    int getTotalTypes(ItemStack cell);

    /** AE per tick the cell costs while mounted. */
    double getIdleDrain();
}
