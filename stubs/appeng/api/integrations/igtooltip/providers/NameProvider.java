// Stand-in for AE2's NameProvider: gives the name shown at the top of a block entity's tooltip.
package appeng.api.integrations.igtooltip.providers;

import appeng.api.integrations.igtooltip.TooltipContext;

import net.minecraft.network.chat.Component;

@FunctionalInterface
public interface NameProvider<T> {
    Component getName(T object, TooltipContext context);
}
