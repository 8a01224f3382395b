// Stand-in for AE2's TooltipContext: what a tooltip body sees, here the data the server side collected.
package appeng.api.integrations.igtooltip;

import net.minecraft.nbt.CompoundTag;

public record TooltipContext(CompoundTag serverData) {
}
