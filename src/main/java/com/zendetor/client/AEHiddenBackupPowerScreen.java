/*
 * Draws a fixed-size container screen: a background texture, a solid 16x16 square when the menu's
 * first slot holds an item, and then tooltips over everything, with the usual title and inventory
 * captions left out.
 */
package com.zendetor.client;

import com.zendetor.AEHiddenBackupPowerMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

public final class AEHiddenBackupPowerScreen extends AbstractContainerScreen<AEHiddenBackupPowerMenu> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "ae2mm",
            "textures/gui/ae_hidden_backup_power_gui.png"
    );

    public AEHiddenBackupPowerScreen(AEHiddenBackupPowerMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // The size must match the texture region, because renderBg blits exactly imageWidth by
        // imageHeight pixels from a 256x256 sheet.
        this.imageWidth = 176;
        this.imageHeight = 184;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // Drawn after super.render so that tooltips sit above slots and items.
        this.renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.blit(TEXTURE, this.leftPos, this.topPos, 0, 0, this.imageWidth, this.imageHeight, 256, 256);
        if (this.menu.getSlot(0).hasItem()) {
            graphics.fill(this.leftPos + 80, this.topPos + 42, this.leftPos + 96, this.topPos + 58, 0xFFADB0C4);
        }
    }

    /**
     * An empty body stops the default title and inventory captions from being drawn.
     */
    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
    }
}
