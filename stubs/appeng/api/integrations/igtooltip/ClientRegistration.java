// Stand-in for AE2's ClientRegistration: keeps the tooltip body and name providers, keyed by block entity class.
package appeng.api.integrations.igtooltip;

import appeng.api.integrations.igtooltip.providers.BodyProvider;
import appeng.api.integrations.igtooltip.providers.NameProvider;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ClientRegistration {
    private record Entry<P>(Class<?> blockClass, ResourceLocation id, P provider) {
        boolean matches(BlockEntity blockEntity) {
            BlockState state = blockEntity.getBlockState();
            return state == null || blockClass.isInstance(state.getBlock());
        }
    }

    private final Map<Class<?>, List<Entry<BodyProvider<Object>>>> bodies = new LinkedHashMap<>();
    private final Map<Class<?>, List<Entry<NameProvider<Object>>>> names = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> void addBlockEntityBody(Class<T> blockEntityClass, Class<? extends Block> blockClass,
            ResourceLocation id, BodyProvider<? super T> provider) {
        bodies.computeIfAbsent(blockEntityClass, c -> new ArrayList<>())
                .add(new Entry<>(blockClass, id, (BodyProvider<Object>) provider));
    }

    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> void addBlockEntityName(Class<T> blockEntityClass, Class<? extends Block> blockClass,
            ResourceLocation id, NameProvider<? super T> provider) {
        names.computeIfAbsent(blockEntityClass, c -> new ArrayList<>())
                .add(new Entry<>(blockClass, id, (NameProvider<Object>) provider));
    }

    /**
     * Stand-in only: the tooltip rows of a block entity. The first name a name provider gives comes first,
     * then the lines of every body provider in registration order. Each provider sees the compound that
     * {@link CommonRegistration#serverData} made under its own id (empty when there is none).
     */
    public List<Component> rows(BlockEntity blockEntity, CompoundTag serverData) {
        List<Component> lines = new ArrayList<>();
        Component name = null;
        for (var entry : matching(names, blockEntity)) {
            name = entry.provider().getName(blockEntity, context(serverData, entry.id()));
            if (name != null) break;
        }
        if (name != null) lines.add(name);
        for (var entry : matching(bodies, blockEntity)) {
            entry.provider().buildTooltip(blockEntity, context(serverData, entry.id()), lines::add);
        }
        return lines;
    }

    /** Stand-in only: collects the server data through {@code common}, then returns the rows built with it. */
    public List<Component> rows(CommonRegistration common, Player player, BlockEntity blockEntity) {
        return rows(blockEntity, common.serverData(player, blockEntity));
    }

    private static TooltipContext context(CompoundTag serverData, ResourceLocation id) {
        String key = id.toString();
        return new TooltipContext(serverData != null && serverData.contains(key) ? serverData.getCompound(key) : new CompoundTag());
    }

    private static <P> List<Entry<P>> matching(Map<Class<?>, List<Entry<P>>> map, BlockEntity blockEntity) {
        List<Entry<P>> out = new ArrayList<>();
        map.forEach((type, entries) -> {
            if (!type.isInstance(blockEntity)) return;
            for (Entry<P> entry : entries) {
                if (entry.matches(blockEntity)) out.add(entry);
            }
        });
        return out;
    }
}
