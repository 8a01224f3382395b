/*
 * Animates a press inside a machine block. Two textured plates close on a bee model and reopen,
 * and the bee is then shown or hidden. The block entity's phase drives it: 0 hides everything, 1
 * shows the open idle scene, and 2 plays a 16-tick press counted from pressStart. displayPhase
 * maps the end of the press to idle or hidden depending on the sample flag. pressAmount turns
 * elapsed ticks into the closure used for both the plate heights and the bee's squash.
 */
package com.zendetor.client;

import com.zendetor.BeeGeneBankBlock;
import com.zendetor.BeeGeneBankBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Bee;

public final class BeeGeneBankRenderer implements BlockEntityRenderer<BeeGeneBankBlockEntity> {
    private static final ResourceLocation PLATE =
            ResourceLocation.parse("ae2:block/inscriber_inside");
    /**
     * One cached entity is shared by every bank this renderer draws, and is rebuilt when the level
     * changes.
     */
    private Bee preview;

    public BeeGeneBankRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(BeeGeneBankBlockEntity bank, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int packedLight, int packedOverlay) {
        var level = bank.getLevel();
        if (level == null) {
            return;
        }
        int phase = bank.visualPhase();
        // Only phase 2 measures elapsed time, adding partialTick for smooth motion; the result is
        // held at 0 if pressStart is ahead of the level time.
        float stateTick = phase == 2
                ? Math.max(0, level.getGameTime() - bank.pressStart() + partialTick)
                : 0;
        phase = displayPhase(phase, bank.visualSample(), stateTick);
        if (phase == 0) {
            return;
        }
        var press = phase == 1 ? 0 : stateTick;
        // The bee starts to tip at tick 8, when the plates are fully closed, and reaches 90
        // degrees 5 ticks later.
        float descent = Math.max(0, press - 8);
        float damp = pressAmount(press);
        // At damp 0 the plates sit at 0.72 and 0.32, and at damp 1 both meet at 0.52.
        float topY = 0.52F + 0.2F * (1 - damp);
        float bottomY = 0.52F - 0.2F * (1 - damp);

        var minecraft = Minecraft.getInstance();
        pose.pushPose();
        try {
            pose.translate(0.5D, 0.5D, 0.5D);
            pose.mulPose(Axis.YP.rotationDegrees(-180 - bank.getBlockState()
                    .getValue(BeeGeneBankBlock.FACING).toYRot()));
            pose.translate(-0.5D, -0.5D, -0.5D);

            var buffer = buffers.getBuffer(RenderType.solid());
            var sprite = minecraft.getTextureAtlas(TextureAtlas.LOCATION_BLOCKS).apply(PLATE);
            plate(buffer, pose.last(), sprite, topY, true, packedLight, packedOverlay);
            plate(buffer, pose.last(), sprite, bottomY, false, packedLight, packedOverlay);

            // The entity is created on the first frame or after a level change; create may return
            // null, and in that case only the plates are drawn.
            if (preview == null || preview.level() != level) {
                preview = EntityType.BEE.create(level);
            }
            if (preview != null) {
                // The clamp stops the closing overshoot of pressAmount, about 1.08, from lifting
                // and over-squashing the bee.
                float depth = Math.clamp(damp, 0.0F, 1.0F);
                pose.translate(0.5D, 0.34D + 0.17D * depth, 0.5D);
                pose.mulPose(Axis.YP.rotationDegrees(180));
                if (descent > 0) {
                    pose.mulPose(Axis.ZP.rotationDegrees(90 * Math.min(1, descent / 5)));
                }
                // At full closure the height shrinks to 0.43*(1-0.96), about 0.017, which flattens
                // the bee between the plates.
                pose.scale(0.43F, 0.43F * (1 - 0.96F * depth), 0.43F);
                // The preview entity is never ticked, so its tickCount is set from level time to
                // keep tick-based animation moving.
                preview.tickCount = (int) level.getGameTime();
                minecraft.getEntityRenderDispatcher().render(
                        preview, 0, 0, 0, 0, partialTick, pose, buffers, packedLight);
            }
        } finally {
            // Popping in finally keeps the pose stack balanced even if entity rendering throws.
            pose.popPose();
        }
    }

    /**
     * After 16 ticks of phase 2 the press is over, so it shows idle when sample is true and
     * nothing when it is false. For example, phase 2 at tick 20 becomes 1 or 0, while any other
     * phase passes through unchanged.
     */
    static int displayPhase(int phase, boolean sample, float stateTick) {
        return phase == 2 && stateTick >= 16.0F
                ? sample ? 1 : 0
                : phase;
    }

    /**
     * Gives closure from 0 to 1. Tick 0 gives 0, tick 8 gives 1, and tick 16 or later gives 0
     * again. The first half eases in with an overshoot to about 1.08 near progress 0.7, and the
     * second half falls back as 1-s^5.
     */
    static float pressAmount(float stateTick) {
        float progress = Math.clamp(stateTick / 8.0F, 0.0F, 2.0F);
        if (progress <= 1) {
            float step = progress - 1;
            return 1 + 2.70158F * step * step * step + 1.70158F * step * step;
        }
        float step = progress - 1;
        return 1 - step * step * step * step * step;
    }

    /**
     * Emits a horizontal quad at height top spanning 0.125 to 0.875 in X and Z, facing down for
     * the upper plate and up for the lower one, with the Z order swapped to match. North and south
     * side quads then reach up to 0.92 or down to 0.12, and their V span equals the side height so
     * the texture is not stretched.
     */
    private static void plate(VertexConsumer out, PoseStack.Pose pose,
                              TextureAtlasSprite sprite, float top, boolean upper,
                              int light, int overlay) {
        float minX = 0.125F;
        float maxX = 0.875F;
        var directionY = upper ? Direction.DOWN : Direction.UP;
        float firstZ = upper ? minX : maxX;
        float secondZ = upper ? maxX : minX;
        vertex(out, pose, minX, top, firstZ, sprite.getU(maxX), sprite.getV(minX),
                directionY, light, overlay);
        vertex(out, pose, maxX, top, firstZ, sprite.getU(minX), sprite.getV(minX),
                directionY, light, overlay);
        vertex(out, pose, maxX, top, secondZ, sprite.getU(minX), sprite.getV(maxX),
                directionY, light, overlay);
        vertex(out, pose, minX, top, secondZ, sprite.getU(maxX), sprite.getV(maxX),
                directionY, light, overlay);

        float baseV = upper ? 0.92F : 0.12F;
        float bottom = upper ? top : baseV;
        float side = upper ? baseV : top;
        // For the upper plate the V span is 0.92-top; for the lower plate it is top-0.12, which
        // matches the side height in each case.
        float topV = sprite.getV(upper ? minX + baseV - top : minX);
        float bottomV = sprite.getV(upper ? minX : minX + top - baseV);
        for (var facing : new Direction[]{Direction.NORTH, Direction.SOUTH}) {
            float z = facing == Direction.NORTH ? minX : maxX;
            float firstX = facing == Direction.NORTH ? minX : maxX;
            float secondX = facing == Direction.NORTH ? maxX : minX;
            vertex(out, pose, firstX, bottom, z, sprite.getU(maxX), bottomV,
                    facing, light, overlay);
            vertex(out, pose, firstX, side, z, sprite.getU(maxX), topV,
                    facing, light, overlay);
            vertex(out, pose, secondX, side, z, sprite.getU(minX), topV,
                    facing, light, overlay);
            vertex(out, pose, secondX, bottom, z, sprite.getU(minX), bottomV,
                    facing, light, overlay);
        }
    }

    /**
     * Writes one opaque white vertex, with both the position and the normal transformed by the
     * pose.
     */
    private static void vertex(VertexConsumer out, PoseStack.Pose pose,
                               float x, float y, float z, float u, float v,
                               Direction normal, int light, int overlay) {
        out.addVertex(pose, x, y, z)
                .setColor(255, 255, 255, 255)
                .setUv(u, v)
                .setOverlay(overlay)
                .setLight(light)
                .setNormal(pose, normal.getStepX(), normal.getStepY(), normal.getStepZ());
    }
}
