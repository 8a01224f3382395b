// Stand-in for NeoForge's FinalizeSpawnEvent: a mob about to finish spawning; the spawn can be cancelled.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.neoforged.bus.api.ICancellableEvent;

public class FinalizeSpawnEvent extends MobSpawnEvent implements ICancellableEvent {
    private boolean spawnCancelled;

    public FinalizeSpawnEvent(Mob mob, ServerLevel level, MobSpawnType spawnType) {
        super(mob, level, spawnType);
    }

    public boolean isSpawnCancelled() {
        return spawnCancelled;
    }

    public void setSpawnCancelled(boolean cancel) {
        this.spawnCancelled = cancel;
    }
}
