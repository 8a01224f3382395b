// Stand-in for AE2's UpgradeableScreen: an AE2 screen with an upgrade panel.
package appeng.client.gui.implementations;

import appeng.client.gui.AEBaseScreen;
import appeng.menu.AEBaseMenu;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public abstract class UpgradeableScreen<T extends AEBaseMenu> extends AEBaseScreen<T> {
    public UpgradeableScreen(T menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
    }
}
