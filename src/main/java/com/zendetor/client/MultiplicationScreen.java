/*
 * Static helpers that container screens call to size, draw and describe the multiplication card
 * slot.
 */
package com.zendetor.client;

import appeng.client.gui.Icon;

import com.zendetor.production.MultiplicationSlot;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** Client helpers for the multiplication card slot: panel height, slot background and tooltip. */
public final class MultiplicationScreen {
    private MultiplicationScreen() {}

    /**
     * Adds one 18-pixel slot row as soon as any active MultiplicationSlot is found; inactive ones
     * leave the height unchanged.
     */
    public static int panelHeight(AbstractContainerMenu menu, int original) {
        for (Slot slot : menu.slots) {
            if (slot instanceof MultiplicationSlot && slot.isActive()) return original + 18;
        }
        return original;
    }

    public static void background(GuiGraphics graphics, Slot slot) {
        int x = slot.x, y = slot.y;
        // The slot frame is drawn one pixel up and left of the slot, and the upgrade placeholder
        // icon only while the slot is empty.
        Icon.SLOT_BACKGROUND.getBlitter().dest(x - 1, y - 1).blit(graphics);
        if (!slot.hasItem()) Icon.BACKGROUND_UPGRADE.getBlitter().dest(x, y).blit(graphics);
    }

    public static boolean tooltip(GuiGraphics graphics, Font font, Slot hovered, ItemStack carried,
                                  int x, int y, Function<ItemStack, List<Component>> itemTooltip) {
        // Returns false so the caller draws its normal tooltip when the slot isn't a
        // multiplication slot, is inactive, or a stack is being carried.
        if (!(hovered instanceof MultiplicationSlot) || !hovered.isActive()
                || !carried.isEmpty()) return false;
        List<Component> lines = new ArrayList<>();
        if (hovered.hasItem()) {
            lines.addAll(itemTooltip.apply(hovered.getItem()));
            // A blank line separates the item's own tooltip from the upgrade info.
            lines.add(Component.empty());
        }
        lines.add(Component.translatable("gui.ae2mm.available_upgrades"));
        // The limit line names the multiplication card with a maximum of 1, styled gray.
        lines.add(Component.translatable("gui.ae2mm.upgrade_limit",
                        Component.translatable("item.data_energistics.multiplication_card"), 1)
                .withStyle(ChatFormatting.GRAY));
        graphics.renderComponentTooltip(font, lines, x, y);
        return true;
    }
}
