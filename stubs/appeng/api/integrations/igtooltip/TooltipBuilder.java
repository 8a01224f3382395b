// Stand-in for AE2's TooltipBuilder: receives the lines a tooltip body adds.
package appeng.api.integrations.igtooltip;

import net.minecraft.network.chat.Component;

@FunctionalInterface
public interface TooltipBuilder {
    void addLine(Component line);
}
