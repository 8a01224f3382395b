// Stand-in for Minecraft's Level: block states (air where unset), block entities, entities and time; tick() runs tickers.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.alchemy.PotionBrewing;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.capabilities.BlockCapability;

public class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));
    private static final int MAX_CHUNK_COORDINATE = 1875000;

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final RegistryAccess registryAccess;
    private final WorldBorder worldBorder = new WorldBorder();
    private final Map<BlockPos, BlockState> states = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final List<ScheduledTick> scheduledTicks = new ArrayList<>();
    private long gameTime;
    private long dayTime;
    protected boolean raining;

    protected Level(ResourceKey<Level> dimension, RegistryAccess registryAccess, boolean isClientSide) {
        this.dimension = dimension;
        // Every dimension, the nether and end included, gets the overworld's type and so its
        // height and build range, whereas Minecraft gives each level its own dimension type.
        this.dimensionType = DimensionType.OVERWORLD;
        this.registryAccess = registryAccess;
        this.isClientSide = isClientSide;
    }

    private record ScheduledTick(BlockPos pos, Block block, long due) {}

    // ---- blocks

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return Blocks.VOID_AIR.defaultBlockState();
        BlockState state = states.get(pos);
        return state != null ? state : Blocks.AIR.defaultBlockState();
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) { return setBlock(pos, state, flags, 512); }

    /**
     * Stores the state; the old block's onRemove runs (which drops its block entity when the block
     * changes), the new block's block entity is made if it has none, and the new block's onPlace runs.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos)) return false;
        pos = pos.immutable();
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        if (state == Blocks.AIR.defaultBlockState()) states.remove(pos);
        else states.put(pos, state);
        boolean moved = (flags & Block.UPDATE_MOVE_BY_PISTON) != 0;
        if (!isClientSide) old.onRemove(this, pos, state, moved);
        else if (!old.is(state.getBlock()) && old.hasBlockEntity()) removeBlockEntity(pos);
        if (state.hasBlockEntity()) {
            BlockEntity present = blockEntities.get(pos);
            if (present != null && !present.isRemoved()) {
                present.setBlockState(state);
            } else {
                BlockEntity created = ((EntityBlock) state.getBlock()).newBlockEntity(pos, state);
                if (created != null) setBlockEntity(created);
            }
        }
        if (!isClientSide) state.onPlace(this, pos, old, moved);
        // No neighbour or shape updates follow, and recursionLeft goes unused; in Minecraft a set
        // block also notifies its neighbours and updates their shapes as the flags ask.
        if (!isClientSide && (flags & Block.UPDATE_CLIENTS) != 0) sendBlockUpdated(pos, old, state, flags);
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, Block.UPDATE_ALL); }

    /** The block a removed block leaves behind: water where water was held, air elsewhere. */
    private BlockState leftBehind(BlockPos pos) {
        // Only water is kept, and always as a source block, whereas Minecraft puts back the
        // removed fluid's own block, lava included, at its level.
        FluidState fluid = getFluidState(pos);
        return !fluid.isEmpty() && fluid.getType().isSame(Fluids.WATER) ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState();
    }

    @Override
    public boolean removeBlock(BlockPos pos, boolean movedByPiston) {
        return setBlock(pos, leftBehind(pos), Block.UPDATE_ALL | (movedByPiston ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    public boolean destroyBlock(BlockPos pos, boolean drop) { return destroyBlock(pos, drop, null); }

    /** Removes the block; with drop, its loot table's drops (blocks/<id>) spawn as item entities. */
    public boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (drop) Block.dropResources(state, this, pos, getBlockEntity(pos), breaker, ItemStack.EMPTY);
        return setBlock(pos, leftBehind(pos), Block.UPDATE_ALL);
    }

    /** The blocks set in this level (air left out). */
    public Map<BlockPos, BlockState> blocks() { return Map.copyOf(states); }

    @Override
    public boolean isEmptyBlock(BlockPos pos) { return getBlockState(pos).isAir(); }

    // ---- block entities

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        BlockEntity entity = blockEntities.get(pos);
        return entity == null || entity.isRemoved() ? null : entity;
    }

    /** Puts the block entity at its position if the block there has one; a previous one there is removed. */
    public void setBlockEntity(BlockEntity entity) {
        BlockPos pos = entity.getBlockPos();
        if (!getBlockState(pos).hasBlockEntity()) return;
        entity.setLevel(this);
        entity.clearRemoved();
        BlockEntity old = blockEntities.put(pos, entity);
        if (old != null && old != entity) old.setRemoved();
        entity.onLoad();
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity entity = blockEntities.remove(pos);
        if (entity != null) entity.setRemoved();
    }

    /** The block entities of this level, in the order they were placed. */
    public Collection<BlockEntity> blockEntities() { return List.copyOf(blockEntities.values()); }

    public void blockEntityChanged(BlockPos pos) {}

    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, C context) {
        return capability.getCapability(this, pos, getBlockState(pos), getBlockEntity(pos), context);
    }

    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, BlockState state, BlockEntity blockEntity, C context) {
        return capability.getCapability(this, pos, state, blockEntity, context);
    }

    /** Capabilities are looked up fresh on every call here, so there is nothing to invalidate. */
    public void invalidateCapabilities(BlockPos pos) {}

    // ---- chunks and bounds

    @Override
    public boolean hasChunk(int chunkX, int chunkZ) {
        // Every chunk in range counts as present, whether or not anything was placed in it;
        // Minecraft answers by whether the chunk is loaded.
        return Math.abs(chunkX) <= MAX_CHUNK_COORDINATE && Math.abs(chunkZ) <= MAX_CHUNK_COORDINATE;
    }

    public boolean isLoaded(BlockPos pos) { return hasChunkAt(pos); }

    public LevelChunk getChunk(int chunkX, int chunkZ) {
        return chunks.computeIfAbsent(ChunkPos.asLong(chunkX, chunkZ), key -> new LevelChunk(this, new ChunkPos(chunkX, chunkZ)));
    }

    @Override
    public int getHeight() { return dimensionType.height(); }

    @Override
    public int getMinBuildHeight() { return dimensionType.minY(); }

    public boolean isInWorldBounds(BlockPos pos) {
        return !isOutsideBuildHeight(pos) && Math.abs(pos.getX()) < 30000000 && Math.abs(pos.getZ()) < 30000000;
    }

    public WorldBorder getWorldBorder() { return worldBorder; }

    public boolean mayInteract(Player player, BlockPos pos) { return worldBorder.isWithinBounds(pos); }

    /** True when no living entity stands where the state's collision shape would be. */
    public boolean isUnobstructed(BlockState state, BlockPos pos, CollisionContext context) {
        VoxelShape shape = state.getCollisionShape(this, pos, context);
        if (shape.isEmpty()) return true;
        List<Entity> candidates = new ArrayList<>(entities);
        candidates.addAll(players());
        for (Entity entity : candidates) {
            // Only living entities block here, while Minecraft blocks on any entity that blocks
            // building, boats and minecarts among them.
            if (!(entity instanceof LivingEntity) || entity.isRemoved()) continue;
            for (AABB box : shape.toAabbs()) {
                if (box.move(pos.getX(), pos.getY(), pos.getZ()).intersects(entity.getBoundingBox())) return false;
            }
        }
        return true;
    }

    public boolean canSeeSky(BlockPos pos) {
        // Walks the column to the build limit instead of reading sky light as Minecraft does, so
        // light levels play no part.
        for (int y = pos.getY(); y < getMaxBuildHeight(); y++) {
            BlockPos at = new BlockPos(pos.getX(), y, pos.getZ());
            if (!getBlockState(at).propagatesSkylightDown(this, at)) return false;
        }
        return true;
    }

    // ---- world data

    public ResourceKey<Level> dimension() { return dimension; }

    @Override
    public DimensionType dimensionType() { return dimensionType; }

    @Override
    public RegistryAccess registryAccess() { return registryAccess; }

    @Override
    public boolean isClientSide() { return isClientSide; }

    @Override
    public RandomSource getRandom() { return random; }

    @Override
    public MinecraftServer getServer() { return null; }

    public RecipeManager getRecipeManager() {
        MinecraftServer server = getServer();
        return server == null ? null : server.getRecipeManager();
    }

    public PotionBrewing potionBrewing() {
        MinecraftServer server = getServer();
        return server != null ? server.potionBrewing() : PotionBrewing.EMPTY;
    }

    /**
     * Always the default flags, whatever features a world enables.
     */
    public FeatureFlagSet enabledFeatures() { return FeatureFlags.DEFAULT_FLAGS; }

    @Override
    public long getGameTime() { return gameTime; }

    /**
     * Day is the first half of each 24000-tick cycle of dayTime; Minecraft goes by how dark the
     * sky is, which weather also changes, and a fixed-time dimension never has day.
     */
    public boolean isDay() { return Math.floorMod(dayTime, 24000L) < 12000L; }

    public boolean isRaining() { return raining; }

    // ---- entities

    public boolean addFreshEntity(Entity entity) {
        if (entity.level() != this) entity.setLevel(this);
        // Adding the same entity again lists it twice and still returns true, whereas Minecraft's
        // server level refuses an entity whose UUID it already holds.
        entities.add(entity);
        return true;
    }

    public List<? extends Player> players() { return List.of(); }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area) {
        List<T> result = new ArrayList<>();
        List<Entity> candidates = new ArrayList<>(entities);
        candidates.addAll(players());
        for (Entity entity : candidates) {
            if (type.isInstance(entity) && !entity.isRemoved() && area.intersects(entity.getBoundingBox())) result.add(type.cast(entity));
        }
        return result;
    }

    /** A block or its block entity data changed: a server level sends it to its players (the client redraws, not done here). */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {}

    // ---- client effects (nothing is drawn or played here)

    public void updateNeighborsAt(BlockPos pos, Block block) {}

    public void playSound(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    public void playSound(Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    public void playSound(Player player, BlockPos pos, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {}

    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {}

    // ---- ticking

    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        // A second tick for the same block at the same position is queued again; Minecraft ignores
        // it while one is pending.
        scheduledTicks.add(new ScheduledTick(pos.immutable(), block, gameTime + Math.max(1, delay)));
    }

    /**
     * One game tick: time advances, due scheduled block ticks run (on a server level), entities
     * tick, then every block entity whose block returns a ticker for this side is ticked.
     */
    public void tick() {
        gameTime++;
        // dayTime always advances here; Minecraft's server level advances it only while the
        // daylight-cycle game rule is on.
        dayTime++;
        if (this instanceof ServerLevel server) runScheduledTicks(server);
        for (Entity entity : List.copyOf(entities)) if (!entity.isRemoved()) entity.tick();
        entities.removeIf(Entity::isRemoved);
        for (BlockEntity entity : blockEntities()) {
            if (entity.isRemoved() || entity.getLevel() != this) continue;
            BlockPos pos = entity.getBlockPos();
            BlockState state = getBlockState(pos);
            if (!(state.getBlock() instanceof EntityBlock block) || entity.getType() == null
                    || !entity.getType().isValid(state)) continue;
            tickBlockEntity(block.getTicker(this, state, entity.getType()), pos, state, entity);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void tickBlockEntity(BlockEntityTicker ticker, BlockPos pos, BlockState state, BlockEntity entity) {
        if (ticker != null) ticker.tick(this, pos, state, entity);
    }

    private void runScheduledTicks(ServerLevel server) {
        List<ScheduledTick> due = new ArrayList<>();
        for (Iterator<ScheduledTick> it = scheduledTicks.iterator(); it.hasNext(); ) {
            ScheduledTick tick = it.next();
            if (tick.due() <= gameTime) {
                due.add(tick);
                it.remove();
            }
        }
        for (ScheduledTick tick : due) {
            BlockState state = getBlockState(tick.pos());
            if (state.is(tick.block())) state.tick(server, tick.pos(), random);
        }
    }

    @Override
    public String toString() { return getClass().getSimpleName() + "[" + dimension.location() + "]"; }
}
