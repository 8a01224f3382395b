// Stand-in for NeoForge's BlockCapability: a named capability of blocks, answered by the providers registered for it.
package net.neoforged.neoforge.capabilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockCapability<T, C> {
    private static final Map<ResourceLocation, BlockCapability<?, ?>> CAPABILITIES = new HashMap<>();

    private final ResourceLocation name;
    private final Class<T> typeClass;
    private final Class<C> contextClass;
    private final Map<Block, List<IBlockCapabilityProvider<T, C>>> blockProviders = new IdentityHashMap<>();
    private final Map<BlockEntityType<?>, List<ICapabilityProvider<BlockEntity, C, T>>> blockEntityProviders = new IdentityHashMap<>();

    private BlockCapability(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        this.name = name;
        this.typeClass = typeClass;
        this.contextClass = contextClass;
    }

    /** One capability per name; asking again with the same name and classes returns the same object. */
    @SuppressWarnings("unchecked")
    public static synchronized <T, C> BlockCapability<T, C> create(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        BlockCapability<?, ?> existing = CAPABILITIES.get(name);
        if (existing != null) {
            if (existing.typeClass != typeClass || existing.contextClass != contextClass)
                throw new IllegalArgumentException("Block capability " + name + " already exists with other classes");
            return (BlockCapability<T, C>) existing;
        }
        BlockCapability<T, C> created = new BlockCapability<>(name, typeClass, contextClass);
        CAPABILITIES.put(name, created);
        return created;
    }

    /** A capability queried with the side it is accessed from (null for no particular side). */
    public static <T> BlockCapability<T, Direction> createSided(ResourceLocation name, Class<T> typeClass) {
        return create(name, typeClass, Direction.class);
    }

    public ResourceLocation name() {
        return name;
    }

    public Class<T> typeClass() {
        return typeClass;
    }

    public Class<C> contextClass() {
        return contextClass;
    }

    synchronized void addBlockProvider(Block block, IBlockCapabilityProvider<T, C> provider) {
        blockProviders.computeIfAbsent(block, b -> new ArrayList<>()).add(provider);
    }

    synchronized void addBlockEntityProvider(BlockEntityType<?> type, ICapabilityProvider<BlockEntity, C, T> provider) {
        blockEntityProviders.computeIfAbsent(type, t -> new ArrayList<>()).add(provider);
    }

    /**
     * Block providers of the block first, then block entity providers of the block entity's type; the first
     * non-null answer wins. A null state or block entity is looked up in the level.
     */
    public T getCapability(Level level, BlockPos pos, BlockState state, BlockEntity blockEntity, C context) {
        // A null state is read from the level even when a block entity is passed in; NeoForge
        // takes the state from that block entity instead.
        if (state == null) state = level.getBlockState(pos);
        List<IBlockCapabilityProvider<T, C>> forBlock;
        synchronized (this) {
            forBlock = List.copyOf(blockProviders.getOrDefault(state.getBlock(), List.of()));
        }
        if (blockEntity == null) blockEntity = level.getBlockEntity(pos);
        for (IBlockCapabilityProvider<T, C> provider : forBlock) {
            T found = provider.getCapability(level, pos, state, blockEntity, context);
            if (found != null) return found;
        }
        // Block entity providers get a turn only after every block provider, and none at all for a
        // removed block entity; NeoForge registers them as block providers of each valid block of
        // the type, so there their turn follows registration order.
        if (blockEntity == null || blockEntity.isRemoved()) return null;
        List<ICapabilityProvider<BlockEntity, C, T>> forType;
        synchronized (this) {
            forType = List.copyOf(blockEntityProviders.getOrDefault(blockEntity.getType(), List.of()));
        }
        for (ICapabilityProvider<BlockEntity, C, T> provider : forType) {
            T found = provider.getCapability(blockEntity, context);
            if (found != null) return found;
        }
        return null;
    }

    @Override
    public String toString() {
        return "BlockCapability[" + name + "]";
    }
}
