// Stand-in for ae2lt's TianshuPatternEncodingTermMenu: the Tianshu encoding terminal's menu, resettable.
package com.moakiee.ae2lt.menu;

import appeng.menu.me.items.PatternEncodingTermMenu;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class TianshuPatternEncodingTermMenu extends PatternEncodingTermMenu {
    public static final MenuType<TianshuPatternEncodingTermMenu> TYPE = new MenuType<>(
            (id, inventory) -> new TianshuPatternEncodingTermMenu(id, inventory, null), FeatureFlags.DEFAULT_FLAGS);

    public TianshuPatternEncodingTermMenu(int id, Inventory playerInventory, Object host) {
        this(TYPE, id, playerInventory, host);
    }

    protected TianshuPatternEncodingTermMenu(MenuType<?> type, int id, Inventory playerInventory, Object host) {
        super(type, id, playerInventory, host);
    }

    /** Empties the processing input and output grids. */
    public void resetProcessingEncoding() {
        for (Slot slot : getProcessingInputSlots()) slot.set(ItemStack.EMPTY);
        for (Slot slot : getProcessingOutputSlots()) slot.set(ItemStack.EMPTY);
    }
}
