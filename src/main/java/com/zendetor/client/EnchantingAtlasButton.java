/*
 * Sprite button that picks its atlas column from its state: column 0 when idle, 1 when hovered or
 * focused, 2 when inactive or pressed. The atlas row is read from the supplier on each frame. A
 * click latches pressed, which stays set until the owner calls releasePress.
 */
package com.zendetor.client;

import java.util.function.IntSupplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Button drawn from a 16x16 sprite row of the enchanting table atlas.
 */
final class EnchantingAtlasButton extends Button {
    private static final ResourceLocation TEXTURE = ResourceLocation
            .parse("ae2mm:textures/gui/ae_enchanting_table.png");
    private final IntSupplier spriteRow;
    /**
     * Set in onClick and cleared only by releasePress.
     */
    private boolean pressed;

    EnchantingAtlasButton(final int x, final int y, final int width, final int height,
            final IntSupplier spriteRow, final Component message, final Runnable action) {
        super(x, y, width, height, message, button -> action.run(), DEFAULT_NARRATION);
        this.spriteRow = spriteRow;
    }

    @Override
    protected void renderWidget(final GuiGraphics graphics, final int mouseX, final int mouseY,
            final float partialTick) {
        final int column = !active || pressed ? 2 : isHoveredOrFocused() ? 1 : 0;
        // The source u is 192 + column*16; for example, a hovered button reads from 208. The 16x16
        // sprite is scaled to the button's size.
        graphics.blit(TEXTURE, getX(), getY(), getWidth(), getHeight(), 192 + column * 16,
                spriteRow.getAsInt(), 16, 16, 256, 256);
    }

    @Override
    public void onClick(final double mouseX, final double mouseY, final int button) {
        pressed = true;
        super.onClick(mouseX, mouseY, button);
    }

    /**
     * Returns whether a press was latched and clears it, so the caller can swallow the matching
     * release.
     */
    boolean releasePress() {
        final boolean wasPressed = pressed;
        pressed = false;
        return wasPressed;
    }
}
