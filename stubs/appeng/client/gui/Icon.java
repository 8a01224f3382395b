// Stand-in for AE2's Icon: the 16x16 GUI icons of AE2's states sheet, each drawn through a Blitter.
package appeng.client.gui;

import appeng.client.gui.style.Blitter;
import net.minecraft.resources.ResourceLocation;

public enum Icon {
    HELP,
    LOCKED,
    ARROW_RIGHT,
    AUTO_EXPORT_ON,
    AUTO_EXPORT_OFF,
    SLOT_BACKGROUND,
    BACKGROUND_UPGRADE;

    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("ae2", "textures/guis/states.png");

    /** The icon's cell on the 256x256 sheet: cells of 16 pixels in the order above. */
    public Blitter getBlitter() {
        return Blitter.texture(TEXTURE, 256, 256).src(ordinal() % 16 * 16, ordinal() / 16 * 16, 16, 16);
    }
}
