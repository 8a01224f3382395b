// Stand-in for ae2lt's TianshuWirelessPatternEncodingTermMenu: the wireless Tianshu encoding terminal's menu.
package com.moakiee.ae2lt.menu;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;

public class TianshuWirelessPatternEncodingTermMenu extends TianshuPatternEncodingTermMenu {
    public static final MenuType<TianshuWirelessPatternEncodingTermMenu> TYPE = new MenuType<>(
            (id, inventory) -> new TianshuWirelessPatternEncodingTermMenu(id, inventory, null),
            FeatureFlags.DEFAULT_FLAGS);

    public TianshuWirelessPatternEncodingTermMenu(int id, Inventory playerInventory, Object host) {
        super(TYPE, id, playerInventory, host);
    }
}
