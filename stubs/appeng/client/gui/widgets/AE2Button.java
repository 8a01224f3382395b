// Stand-in for AE2's AE2Button: AE2's styled text button.
package appeng.client.gui.widgets;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class AE2Button extends Button {
    public AE2Button(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
    }

    /** Draws the message centred inside the given horizontal margin, in the colour, shifted down by yOffset. */
    protected void renderButtonText(GuiGraphics graphics, Font font, int margin, int color, int yOffset) {
        int inner = getWidth() - 2 * margin;
        String text = font.plainSubstrByWidth(getMessage().getString(), inner);
        graphics.drawString(font, text, getX() + margin + (inner - font.width(text)) / 2,
                getY() + (getHeight() - font.lineHeight) / 2 + 1 + yOffset, color, false);
    }
}
