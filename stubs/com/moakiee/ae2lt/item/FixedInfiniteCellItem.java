// Stand-in for AE2 Lightning Tech's FixedInfiniteCellItem: the mysterious cell; an outer cell is marked in its custom data.
package com.moakiee.ae2lt.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public class FixedInfiniteCellItem extends Item {
    public static final String OUTER = "ae2lt_outer_cell";

    public FixedInfiniteCellItem(Item.Properties properties) {
        super(properties);
    }

    public static void initializeOuterCell(ItemStack cell) {
        if (!cell.isEmpty()) CustomData.update(DataComponents.CUSTOM_DATA, cell, tag -> tag.putBoolean(OUTER, true));
    }
}
