// Stand-in for AE2's ServerDataProvider: writes server-side facts about a block entity into tooltip data.
package appeng.api.integrations.igtooltip.providers;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

@FunctionalInterface
public interface ServerDataProvider<T> {
    void provideServerData(Player player, T object, CompoundTag serverData);
}
