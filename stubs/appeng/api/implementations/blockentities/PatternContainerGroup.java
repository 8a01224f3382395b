// Stand-in for AE2's PatternContainerGroup: how pattern containers are grouped and named in the pattern terminal.
package appeng.api.implementations.blockentities;

import appeng.api.stacks.AEItemKey;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public record PatternContainerGroup(AEItemKey icon, Component name, List<Component> tooltip) {
    /** The group of the machine at the position: its block's item as icon and name; null without one. */
    public static PatternContainerGroup fromMachine(Level level, BlockPos pos, Direction side) {
        // This stub ignores side and names the group after the block's item alone, while AE2 first
        // asks a crafting machine found on that side.
        ItemStack machine = new ItemStack(level.getBlockState(pos).getBlock().asItem());
        if (machine.isEmpty()) return null;
        return new PatternContainerGroup(AEItemKey.of(machine), machine.getHoverName(), List.of());
    }
}
