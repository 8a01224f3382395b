/*
 * Container screen shared by the pattern blocks; each subclass supplies the size and pattern slot
 * count from its menu and says which slots hold a rejected pattern. The background pass draws the
 * panel, then a frame under each of the first patternSlots menu slots with a red tint on rejected
 * ones, then the player inventory frames. The tooltip pass adds a red warning line for rejected
 * slots.
 */
package com.zendetor.client;

import appeng.client.gui.Icon;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

/**
 * Screen of a pattern block: a 4x9 grid of pattern slots above the player inventory. Slots whose
 * pattern the server rejected are tinted red and say so in their tooltip.
 */
abstract class PatternGridScreen<M extends AbstractContainerMenu> extends AbstractContainerScreen<M> {
    /**
     * ARGB colours: the text is opaque, while the red tint has half alpha so the slot frame shows
     * through it.
     */
    private static final int TEXT = 0xFF343344;
    private static final int ILLEGAL = 0x80D03030;

    /**
     * This many menu slots, counted from the first, are pattern slots and get frames and rejection
     * checks.
     */
    private final int patternSlots;

    PatternGridScreen(M menu, Inventory inventory, Component title, int width, int height, int patternSlots) {
        super(menu, inventory, title);
        imageWidth = width;
        imageHeight = height;
        this.patternSlots = patternSlots;
        // The inventory label sits just above the first player row at y 104.
        inventoryLabelY = imageHeight - 94;
    }

    /** Whether the server rejected the pattern in the slot. */
    abstract boolean isIllegalPattern(int slot);

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        MachineGuiFrame.panel(graphics, leftPos, topPos, imageWidth, imageHeight);
        for (int i = 0; i < patternSlots; i++) {
            var slot = menu.getSlot(i);
            Icon.SLOT_BACKGROUND.getBlitter().dest(leftPos + slot.x - 1, topPos + slot.y - 1).blit(graphics);
            // Drawn in the background pass, so the tint sits behind the pattern item.
            if (isIllegalPattern(i)) {
                // The fill covers exactly the 16 by 16 item area of the slot.
                graphics.fill(leftPos + slot.x, topPos + slot.y, leftPos + slot.x + 16, topPos + slot.y + 16, ILLEGAL);
            }
        }
        // Player rows start at y 104 and the hotbar at y 162; the frames sit one pixel up and left.
        MachineGuiFrame.playerInventory(graphics, leftPos, topPos + 103, topPos + 161);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Both labels use TEXT without a shadow, in place of the default label drawing.
        graphics.drawString(font, title, titleLabelX, titleLabelY, TEXT, false);
        graphics.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, TEXT, false);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // super.render does not draw the hover tooltip, so without this call no slot tooltip
        // appears at all.
        renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        // A rejected pattern adds the warning below its own tooltip; every other slot keeps the
        // default tooltip.
        if (hoveredSlot == null || !menu.getCarried().isEmpty() || !isIllegalPattern(hoveredSlot.index)) {
            // This covers no hovered slot, a carried item (where the default shows nothing), and
            // every accepted slot.
            super.renderTooltip(graphics, mouseX, mouseY);
            return;
        }
        // The list starts from the item's normal tooltip lines, copied into an ArrayList so the
        // warning can be appended.
        List<Component> lines = new ArrayList<>(getTooltipFromContainerItem(hoveredSlot.getItem()));
        // The warning is a translation key with the argument 1, shown in red as the last line.
        lines.add(Component.translatable("gui.ae2mm.factory.illegal_pattern", 1).withStyle(ChatFormatting.RED));
        graphics.renderComponentTooltip(font, lines, mouseX, mouseY);
    }
}
