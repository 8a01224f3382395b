// Stand-in for AE2's CommonRegistration: keeps the server data providers, keyed by block entity class.
package appeng.api.integrations.igtooltip;

import appeng.api.integrations.igtooltip.providers.ServerDataProvider;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;

public class CommonRegistration {
    private record DataEntry(ResourceLocation id, ServerDataProvider<Object> provider) {
    }

    private final Map<Class<?>, List<DataEntry>> data = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> void addBlockEntityData(ResourceLocation id, Class<T> blockEntityClass,
            ServerDataProvider<? super T> provider) {
        data.computeIfAbsent(blockEntityClass, c -> new ArrayList<>())
                .add(new DataEntry(id, (ServerDataProvider<Object>) provider));
    }

    /**
     * Stand-in only: runs every data provider registered for the block entity's class (or a supertype).
     * The result holds one compound per provider id (key: the id as a string), which the client body
     * with the same id reads as its server data.
     */
    public CompoundTag serverData(Player player, BlockEntity blockEntity) {
        CompoundTag result = new CompoundTag();
        data.forEach((type, entries) -> {
            if (!type.isInstance(blockEntity)) return;
            for (DataEntry entry : entries) {
                String key = entry.id().toString();
                CompoundTag part = result.contains(key) ? result.getCompound(key) : new CompoundTag();
                entry.provider().provideServerData(player, blockEntity, part);
                result.put(key, part);
            }
        });
        return result;
    }
}
