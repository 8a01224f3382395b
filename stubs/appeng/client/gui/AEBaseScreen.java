// Stand-in for AE2's AEBaseScreen: the base of AE2's own menu screens.
package appeng.client.gui;

import appeng.menu.AEBaseMenu;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public abstract class AEBaseScreen<T extends AEBaseMenu> extends AbstractContainerScreen<T> {
    /**
     * Takes no ScreenStyle, unlike AE2, whose constructor also takes one.
     */
    public AEBaseScreen(T menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
    }

    /** AE2's own tooltip path: the hovered slot's item tooltip. */
    protected void renderTooltips(GuiGraphics graphics, int mouseX, int mouseY) {
        renderTooltip(graphics, mouseX, mouseY);
    }
}
