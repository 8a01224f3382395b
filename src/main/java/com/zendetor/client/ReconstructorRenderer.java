/*
 * Renders the reconstructor block entity each frame, choosing either the beam or the floating
 * material. Both effects are driven by a phase made from game time modulo 240 plus the partial
 * tick. The beam is two open square tubes of four quads each, with the texture scrolling down
 * them. Its alpha comes from opacity, which fades it over the last 10 ticks before beamUntil.
 */
package com.zendetor.client;

import com.zendetor.ReconstructorBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.level.Level;

/** 材料在机器上方悬浮旋转；光束计时未结束时改为绘制旋转并淡出的光束。 */
public final class ReconstructorRenderer implements BlockEntityRenderer<ReconstructorBlockEntity> {
    private static final ResourceLocation BEAM =
            ResourceLocation.withDefaultNamespace("textures/entity/beacon_beam.png");
    /**
     * The beam's vertical span in block units, from 3/16 to 14/16 of the block height.
     */
    public static final float BEAM_BOTTOM = 0.1875F;
    public static final float BEAM_TOP = 0.875F;

    private final ItemRenderer items;
    public ReconstructorRenderer(BlockEntityRendererProvider.Context context) {
        items = context.getItemRenderer();
    }

    /**
     * Remaining ticks divided by 10, clamped to the range 0 to 1. With until 100, now 95 and
     * partial 0.5, this gives 4.5 / 10 = 0.45; ten or more ticks left gives 1.
     */
    public static float opacity(long until, long now, float partial) {
        return Math.clamp((until - now - partial) / 10.0F, 0.0F, 1.0F);
    }

    @Override
    public void render(ReconstructorBlockEntity machine, float partial, PoseStack pose,
            MultiBufferSource buffers, int light, int overlay) {
        Level level = machine.getLevel();
        if (level == null || machine.effectsDisabled()) {
            return;
        }
        long now = level.getGameTime();
        // The 240-tick wrap matches whole cycles of the item motion: 6 bobs of 40 ticks and 1080
        // degrees, or three full spins. The texture scroll, with its period of 20, also stays
        // continuous.
        float phase = now % 240L + partial;
        float alpha = opacity(machine.beamUntil(), now, partial);
        // A beamUntil of 0 means no beam. Once the fade reaches 0 alpha, the item is drawn again.
        if (machine.beamUntil() != 0L && alpha > 0.0F) {
            pose.pushPose();
            pose.translate(0.5D, 0.0D, 0.5D);
            var vertices = buffers.getBuffer(RenderType.beaconBeam(BEAM, true));
            // The outer layer has a half-width of 0.2, is unrotated and reaches at most alpha 72.
            // The inner layer has a half-width of 0.13, turns 4 degrees per tick and reaches up to
            // 255.
            layer(pose, vertices, 0.2F, phase, (int) (72.0F * alpha));
            pose.mulPose(Axis.YP.rotationDegrees(phase * 4.0F));
            layer(pose, vertices, 0.13F, phase, (int) (255.0F * alpha));
            pose.popPose();
            return;
        }
        var stack = machine.displayedMaterial();
        if (stack.isEmpty()) {
            return;
        }
        pose.pushPose();
        // The item bobs 0.035 above and below a height of 0.47 with a 40-tick sine period, and
        // spins 4.5 degrees per tick.
        pose.translate(0.5D, 0.47D + Math.sin(phase * Math.PI / 20.0D) * 0.035D, 0.5D);
        pose.mulPose(Axis.YP.rotationDegrees(phase * 4.5F));
        pose.scale(0.72F, 0.72F, 0.72F);
        items.renderStatic(stack, ItemDisplayContext.GROUND, light, overlay, pose, buffers, level,
                (int) machine.getBlockPos().asLong());
        pose.popPose();
    }

    private static void layer(PoseStack pose, VertexConsumer vertices, float r,
            float phase, int alpha) {
        // The int cast truncates, so a faint fade such as 72 * 0.01 gives 0 and draws nothing.
        if (alpha <= 0) {
            return;
        }
        // V runs from 0 down to -0.95 across each 20 ticks and then repeats, which scrolls the
        // texture.
        float v = -(phase % 20.0F) / 20.0F;
        // The four quads walk the square's sides in turn, (-r,-r), (r,-r), (r,r), (-r,r), forming
        // a tube with no caps.
        quad(pose.last(), vertices, -r, -r, r, -r, v, alpha);
        quad(pose.last(), vertices, r, -r, r, r, v, alpha);
        quad(pose.last(), vertices, r, r, -r, r, v, alpha);
        quad(pose.last(), vertices, -r, r, -r, -r, v, alpha);
    }

    private static void quad(PoseStack.Pose pose, VertexConsumer vertices,
            float x0, float z0, float x1, float z1, float v, int alpha) {
        // The V span equals the beam height of 0.6875, so the texture keeps one texture height per
        // block.
        float high = v + (BEAM_TOP - BEAM_BOTTOM);
        // Vertices go top-left, top-right, bottom-right, bottom-left, with U running 0 to 1 across
        // each side.
        vertex(pose, vertices, x0, BEAM_TOP, z0, 0, v, alpha);
        vertex(pose, vertices, x1, BEAM_TOP, z1, 1, v, alpha);
        vertex(pose, vertices, x1, BEAM_BOTTOM, z1, 1, high, alpha);
        vertex(pose, vertices, x0, BEAM_BOTTOM, z0, 0, high, alpha);
    }

    private static void vertex(PoseStack.Pose pose, VertexConsumer vertices,
            float x, float y, float z, float u, float v, int alpha) {
        // Full-bright light, so the beam ignores world lighting.
        vertices.addVertex(pose, x, y, z).setColor(255, 255, 255, alpha).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(LightTexture.FULL_BRIGHT)
                .setNormal(pose, 0.0F, 1.0F, 0.0F);
    }
}
