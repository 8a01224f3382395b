// Stand-in for Minecraft's EntityRenderDispatcher: entity drawing (no-op) and the camera orientation.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    private final Quaternionf cameraOrientation = new Quaternionf();

    public <E extends Entity> void render(E entity, double x, double y, double z, float rotationYaw, float partialTick,
            PoseStack pose, MultiBufferSource buffers, int light) {}

    /**
     * Nothing here sets this from a camera, so it stays the identity unless a caller changes it,
     * while Minecraft updates it every frame.
     */
    public Quaternionf cameraOrientation() { return cameraOrientation; }
}
