// Stand-in for AE2's ButtonToolTips: translatable texts of AE2's widget tooltips.
package appeng.core.localization;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public enum ButtonToolTips {
    AutoExport,
    AutoExportOff,
    AutoExportOn,
    OpenGuide;

    /** A new translatable text each call, so callers may append to it. */
    public MutableComponent text() {
        return Component.translatable("gui.tooltips.ae2." + name());
    }
}
