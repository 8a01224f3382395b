// Stand-in for Minecraft's Camera: where the world is viewed from.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = Vec3.ZERO;

    /** Places the camera at the entity's eyes (first person). */
    public void setup(BlockGetter level, Entity entity, boolean detached, boolean mirrored, float partialTick) {
        // Ignores detached and partialTick; Minecraft interpolates and handles third person.
        setPosition(entity.getEyePosition());
    }

    protected void setPosition(Vec3 position) { this.position = position; }

    public Vec3 getPosition() { return position; }
}
