// Stand-in for Minecraft's LightningBolt: a lightning strike entity; on its first tick it strikes the rod it hit (other effects are not simulated).
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LightningRodBlock;
import net.minecraft.world.level.block.state.BlockState;

public class LightningBolt extends Entity {
    private boolean visualOnly;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) { super(type, level); }

    @Override
    public void tick() {
        super.tick();
        // Only the rod is struck; unlike Minecraft's bolt, this one starts no fire, hurts no
        // entity and never removes itself.
        if (tickCount == 1 && !visualOnly && level() instanceof ServerLevel) powerLightningRod();
    }

    /** The block just under the bolt. */
    private BlockPos getStrikePosition() {
        return BlockPos.containing(position().x, position().y - 1.0E-6, position().z);
    }

    private void powerLightningRod() {
        BlockPos pos = getStrikePosition();
        BlockState state = level().getBlockState(pos);
        if (state.getBlock() instanceof LightningRodBlock rod) rod.onLightningStrike(state, level(), pos);
    }
}
