// Stand-in for AE2's BasicStorageCell: a storage cell item with a byte and type capacity for one key type.
package appeng.items.storage;

import appeng.api.stacks.AEKeyType;
import appeng.api.storage.cells.IBasicCellItem;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class BasicStorageCell extends Item implements IBasicCellItem {
    private final AEKeyType keyType;
    private final int totalBytes;
    private final int bytesPerType;
    private final int totalTypes;
    private final double idleDrain;

    public BasicStorageCell(Item.Properties properties, AEKeyType keyType, int totalBytes, int bytesPerType,
            int totalTypes, double idleDrain) {
        super(properties);
        this.keyType = keyType;
        this.totalBytes = totalBytes;
        this.bytesPerType = bytesPerType;
        this.totalTypes = totalTypes;
        this.idleDrain = idleDrain;
    }

    @Override
    public AEKeyType getKeyType() {
        return keyType;
    }

    @Override
    public int getBytes(ItemStack cell) {
        return totalBytes;
    }

    @Override
    public int getBytesPerType(ItemStack cell) {
        return bytesPerType;
    }

    @Override
    public int getTotalTypes(ItemStack cell) {
        return totalTypes;
    }

    @Override
    public double getIdleDrain() {
        return idleDrain;
    }
}
