// Stand-in for NeoForge's MobSpawnEvent: checks a spawner asks before a mob spawns; listeners can make them fail.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.neoforged.bus.api.Event;

public abstract class MobSpawnEvent extends Event {
    private final Mob mob;
    private final ServerLevel level;
    private final MobSpawnType spawnType;

    protected MobSpawnEvent(Mob mob, ServerLevel level, MobSpawnType spawnType) {
        this.mob = mob;
        this.level = level;
        this.spawnType = spawnType;
    }

    public Mob getEntity() {
        return mob;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public MobSpawnType getSpawnType() {
        return spawnType;
    }

    /** Asked once the mob exists at its spot: may it spawn there? */
    public static class PositionCheck extends MobSpawnEvent {
        public enum Result {
            SUCCEED,
            DEFAULT,
            FAIL
        }

        private Result result = Result.DEFAULT;

        public PositionCheck(Mob mob, ServerLevel level, MobSpawnType spawnType) {
            super(mob, level, spawnType);
        }

        public Result getResult() {
            return result;
        }

        public void setResult(Result result) {
            this.result = result;
        }
    }

    /** Asked before a mob is made: may one spawn at the position? */
    public static class SpawnPlacementCheck extends Event {
        public enum Result {
            SUCCEED,
            DEFAULT,
            FAIL
        }

        /**
         * NeoForge's SpawnPlacementCheck also carries the entity type, a random source and the
         * vanilla default result. This stub has none of them, so DEFAULT here gives a listener no
         * default answer to read.
         */
        private final ServerLevel level;
        private final MobSpawnType spawnType;
        private final BlockPos pos;
        private Result result = Result.DEFAULT;

        public SpawnPlacementCheck(ServerLevel level, MobSpawnType spawnType, BlockPos pos) {
            this.level = level;
            this.spawnType = spawnType;
            this.pos = pos;
        }

        public ServerLevel getLevel() {
            return level;
        }

        public MobSpawnType getSpawnType() {
            return spawnType;
        }

        public BlockPos getPos() {
            return pos;
        }

        public Result getResult() {
            return result;
        }

        public void setResult(Result result) {
            this.result = result;
        }
    }
}
