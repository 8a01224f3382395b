// Stand-in for AE2's GridNodeStateDataProvider: the tooltip row telling whether a machine's grid node is online.
package appeng.integration.modules.igtooltip.blocks;

import appeng.api.integrations.igtooltip.TooltipBuilder;
import appeng.api.integrations.igtooltip.TooltipContext;
import appeng.api.integrations.igtooltip.providers.BodyProvider;
import appeng.api.integrations.igtooltip.providers.ServerDataProvider;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.me.helpers.IGridConnectedBlockEntity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class GridNodeStateDataProvider implements BodyProvider<BlockEntity>, ServerDataProvider<BlockEntity> {
    private static final String STATE = "gridNodeState";

    @Override
    public void provideServerData(Player player, BlockEntity blockEntity, CompoundTag serverData) {
        if (blockEntity instanceof IGridConnectedBlockEntity host && host.getMainNode() != null) {
            serverData.putString(STATE, state(host.getMainNode().getNode()));
        }
    }

    private static String state(IGridNode node) {
        IGrid grid = node == null ? null : node.getGrid();
        if (grid == null) return "offline";
        if (node.isActive()) return "online";
        var energy = grid.getEnergyService();
        if (energy != null && energy.isNetworkPowered() && !node.meetsChannelRequirements()) return "missing_channel";
        return "offline";
    }

    @Override
    public void buildTooltip(BlockEntity blockEntity, TooltipContext context, TooltipBuilder tooltip) {
        String state = context.serverData().getString(STATE);
        // This stub shows fixed English text and knows only three states. AE2 uses translatable
        // tooltip text and also reports a network that is still booting.
        switch (state) {
            case "online" -> tooltip.addLine(Component.literal("Device Online"));
            case "missing_channel" -> tooltip.addLine(Component.literal("Device Missing Channel"));
            case "offline" -> tooltip.addLine(Component.literal("Device Offline"));
            default -> {
            }
        }
    }
}
