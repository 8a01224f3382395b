// Stand-in for AppFlux's FE cell item: an AE2 basic cell that stores FE (the FluxKey type).
package com.glodblock.github.appflux.common.items;

import appeng.api.stacks.AEKeyType;
import appeng.api.storage.cells.IBasicCellItem;

import com.glodblock.github.appflux.common.me.key.FluxKey;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ItemFECell extends Item implements IBasicCellItem {
    private final int bytes;

    public ItemFECell(Item.Properties properties, int bytes) {
        super(properties);
        this.bytes = bytes;
    }

    @Override
    public AEKeyType getKeyType() {
        return FluxKey.TYPE;
    }

    @Override
    public int getBytes(ItemStack cell) {
        return bytes;
    }

    @Override
    public int getBytesPerType(ItemStack cell) {
        return 8;
    }

    /** Only FE is stored. */
    @Override
    public int getTotalTypes(ItemStack cell) {
        return 1;
    }

    @Override
    public double getIdleDrain() {
        return 0.5;
    }
}
