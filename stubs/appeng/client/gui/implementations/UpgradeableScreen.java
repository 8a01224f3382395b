// Stand-in for AE2's UpgradeableScreen: an AE2 screen with an upgrade panel.
package appeng.client.gui.implementations;

import appeng.client.gui.AEBaseScreen;
import appeng.client.gui.widgets.UpgradesPanel;
import appeng.menu.AEBaseMenu;
import appeng.menu.SlotSemantics;
import appeng.menu.implementations.UpgradeableMenu;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public abstract class UpgradeableScreen<T extends AEBaseMenu> extends AEBaseScreen<T> {
    /** Lists the menu's upgrade slots (none for a menu without upgrades). */
    protected final UpgradesPanel upgradesPanel;

    /**
     * Like the base here, it takes no ScreenStyle, unlike AE2's constructor, which does.
     */
    public UpgradeableScreen(T menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.upgradesPanel = new UpgradesPanel(menu instanceof UpgradeableMenu<?> upgradeable
                ? upgradeable.getSlots(SlotSemantics.UPGRADE) : List.of());
    }
}
