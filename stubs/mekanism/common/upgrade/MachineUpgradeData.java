// Stand-in for Mekanism's MachineUpgradeData: a machine's saved data, handed to its upgraded tier.
package mekanism.common.upgrade;

import net.minecraft.nbt.CompoundTag;

/**
 * Only a tag here; Mekanism's keeps the machine's settings and contents in typed fields.
 */
public record MachineUpgradeData(CompoundTag data) implements IUpgradeData {
}
