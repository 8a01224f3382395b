// Stand-in for AE2's PowerStorageDataProvider: the "stored / max AE" tooltip row of a block entity that stores AE power.
package appeng.integration.modules.igtooltip.blocks;

import appeng.api.integrations.igtooltip.TooltipBuilder;
import appeng.api.integrations.igtooltip.TooltipContext;
import appeng.api.integrations.igtooltip.providers.BodyProvider;
import appeng.api.integrations.igtooltip.providers.ServerDataProvider;
import appeng.api.networking.energy.IAEPowerStorage;

import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class PowerStorageDataProvider implements BodyProvider<BlockEntity>, ServerDataProvider<BlockEntity> {
    private static final String CURRENT = "currentPower";
    private static final String MAX = "maxPower";

    @Override
    public void provideServerData(Player player, BlockEntity blockEntity, CompoundTag serverData) {
        if (blockEntity instanceof IAEPowerStorage storage && storage.getAEMaxPower() > 0) {
            serverData.putDouble(CURRENT, storage.getAECurrentPower());
            serverData.putDouble(MAX, storage.getAEMaxPower());
        }
    }

    @Override
    public void buildTooltip(BlockEntity blockEntity, TooltipContext context, TooltipBuilder tooltip) {
        CompoundTag data = context.serverData();
        if (data.contains(CURRENT) && data.contains(MAX)) {
            // This stub uses fixed English text with whole-number amounts. AE2 builds this row
            // from translatable text and its own power formatting.
            tooltip.addLine(Component.literal(String.format(Locale.ROOT, "Stored Energy: %.0f / %.0f AE",
                    data.getDouble(CURRENT), data.getDouble(MAX))));
        }
    }
}
