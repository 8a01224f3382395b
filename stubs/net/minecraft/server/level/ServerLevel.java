// Stand-in for Minecraft's ServerLevel: the server's level with its saved data, chunk source and players.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level implements ServerLevelAccessor {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, server.registryAccess(), false);
        this.server = server;
        this.chunkSource = new ServerChunkCache(this);
        this.dataStorage = new DimensionDataStorage(new HashMap<>(), server.registryAccess());
    }

    @Override
    public MinecraftServer getServer() { return server; }

    @Override
    public ServerLevel getLevel() { return this; }

    public ServerChunkCache getChunkSource() { return chunkSource; }

    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) { chunkSource.blockChanged(pos); }

    /** One tick, then the blocks changed in it go to the players. */
    @Override
    public void tick() {
        super.tick();
        chunkSource.broadcastChanges();
    }

    @Override
    public boolean addFreshEntity(Entity entity) { return super.addFreshEntity(entity); }

    /** Adds the entity (riders are not simulated here). */
    public void addFreshEntityWithPassengers(Entity entity) { addFreshEntity(entity); }

    public DimensionDataStorage getDataStorage() { return dataStorage; }

    @Override
    public List<ServerPlayer> players() {
        return server.getPlayerList().getPlayers().stream().filter(player -> player.level() == this).toList();
    }

    /** Sets the weather: raining or clear. */
    public void setWeatherParameters(int clearTime, int weatherTime, boolean raining, boolean thundering) { this.raining = raining; }

    /** Particles are only drawn by clients; the count that would be sent is returned. */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
        // Position, count and offsets are ignored, so every player in the level counts, unlike
        // Minecraft, which counts only players within range of the particles.
        return players().size();
    }
}
