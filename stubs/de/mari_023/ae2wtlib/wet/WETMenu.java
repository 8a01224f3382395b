// Stand-in for ae2wtlib's WETMenu: the wireless pattern encoding terminal's menu (an encoding terminal menu).
package de.mari_023.ae2wtlib.wet;

import appeng.menu.me.items.PatternEncodingTermMenu;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;

public class WETMenu extends PatternEncodingTermMenu {
    public static final MenuType<WETMenu> TYPE = new MenuType<>(
            (id, inventory) -> new WETMenu(id, inventory, null), FeatureFlags.DEFAULT_FLAGS);

    public WETMenu(int id, Inventory playerInventory, Object host) {
        super(TYPE, id, playerInventory, host);
    }
}
