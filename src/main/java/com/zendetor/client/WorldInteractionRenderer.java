/*
 * Draws the in-world animation of a machine block entity each frame, first turning the whole scene
 * to the block's facing. It then picks the layers to draw from the display kind, whether an
 * animation is running, and how long ago the last effect fired. Water and lava recipes orbit items
 * over one side of a basin, with rising bubble or smoke sprites above them. Other running recipes
 * orbit display items above the block. Flux, fire, explosion and bee kinds add their own layers.
 * renderItem and sprite each push and pop their own pose, so the outer facing rotation survives
 * every call.
 */
package com.zendetor.client;

import com.zendetor.WorldInteractionBlock;
import com.zendetor.WorldInteractionBlockEntity;
import com.zendetor.world.WorldRecipes;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.stream.IntStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.TntMinecartRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

public final class WorldInteractionRenderer implements BlockEntityRenderer<WorldInteractionBlockEntity> {
    private static final ResourceLocation BUBBLE = particle("bubble");
    /**
     * Frames are numbered from zero, so big_smoke_0 to big_smoke_11 and explosion_0 to
     * explosion_15; every frame-index calculation below clamps to these lengths.
     */
    private static final ResourceLocation[] SMOKE = frames("big_smoke_", 12);
    private static final ResourceLocation[] BLAST = frames("explosion_", 16);

    /**
     * The provider context is unused, and the renderer keeps no per-instance state.
     */
    public WorldInteractionRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(
            WorldInteractionBlockEntity machine,
            float partialTick,
            PoseStack pose,
            MultiBufferSource buffers,
            int light,
            int overlay
    ) {
        // Nothing is drawn without a level, while effects are disabled, or for the CUSTOM kind.
        if (machine.getLevel() == null || machine.effectsDisabled()
                || machine.displayKind() == WorldRecipes.Kind.CUSTOM) {
            return;
        }

        final var minecraft = Minecraft.getInstance();
        // Game time wraps every 36000 ticks so the float stays small and keeps its precision. The
        // orbit period of 180 ticks divides 36000 exactly (200 turns), so the orbit does not jump
        // at the wrap. partialTick smooths motion between ticks.
        final var time = machine.getLevel().getGameTime() % 36_000 + partialTick;
        // A null recipe means no animation is running, which skips the orbit and basin branches
        // and leaves only the after-effect phases.
        final var recipe = machine.animating() ? machine.displayKind() : null;
        final var age = machine.effectAge(partialTick);
        // Age units come from effectAge: the flux after-effect lasts 80 of them and the explosion
        // burst lasts 10.
        final var fluxPhase = machine.lastEffect() == WorldRecipes.Kind.FLUX && age < 80F;
        final var explosionPhase = machine.lastEffect() == WorldRecipes.Kind.EXPLOSION && age < 10F;

        // NORTH and any other value fall through to 0, so the north-facing layout is the reference
        // that the other facings rotate.
        final float yaw = switch (machine.getBlockState().getValue(WorldInteractionBlock.FACING)) {
            case EAST -> -90F;
            case SOUTH -> 180F;
            case WEST -> 90F;
            default -> 0F;
        };

        // Translating to the block centre, rotating, and translating back spins the scene about
        // the block's vertical axis instead of its corner.
        pose.pushPose();
        pose.translate(0.5, 0, 0.5);
        pose.mulPose(Axis.YP.rotationDegrees(yaw));
        pose.translate(-0.5, 0, -0.5);

        if (recipe == WorldRecipes.Kind.WATER || recipe == WorldRecipes.Kind.LAVA) {
            renderBasin(machine, recipe, time, yaw, pose, buffers, light, overlay);
        } else if (recipe != null && recipe != WorldRecipes.Kind.FLUX && !explosionPhase) {
            var items = machine.displayItems();
            for (var slot = 0; slot < items.size(); slot++) {
                // Each tick adds PI/90 rad, which is 2 degrees, so one turn takes 180 ticks. Slots
                // are spaced evenly around the circle; three items sit 120 degrees apart.
                var angle = time * Math.PI / 90 + Math.PI * 2 * slot / items.size();
                // Items orbit at radius 0.21 around the centre and sit higher (0.7) for explosion
                // recipes. A lone item is drawn larger, at 0.30 instead of 0.21, and each item
                // spins 2 degrees per tick.
                renderItem(
                        machine,
                        items.get(slot),
                        pose,
                        buffers,
                        light,
                        overlay,
                        0.5 + 0.21 * Math.cos(angle),
                        recipe == WorldRecipes.Kind.EXPLOSION ? 0.7 : 0.6,
                        0.5 + 0.21 * Math.sin(angle),
                        items.size() == 1 ? 0.30F : 0.21F,
                        time * 2,
                        false
                );
            }
        }

        // && binds tighter than ||, so this reads: a flux recipe is running, or nothing is
        // animating and the flux after-effect is still inside its 80 units.
        if (recipe == WorldRecipes.Kind.FLUX || recipe == null && fluxPhase) {
            renderFlux(machine, age, pose, buffers, light, overlay);
        }

        // The fire stays hidden for the first 4 age units after a fire effect fires. Otherwise it
        // is drawn full-bright whenever the display kind is fire.
        if (machine.displayKind() == WorldRecipes.Kind.FIRE
                && (machine.lastEffect() != WorldRecipes.Kind.FIRE || !(age < 4F))) {
            pose.pushPose();
            // The 0.12 offset plus half the 0.76 scale puts the fire's centre at 0.5 on x and z.
            pose.translate(0.12, 0.25, 0.12);
            pose.scale(0.76F, 0.54F, 0.76F);
            minecraft.getBlockRenderer()
                    .renderSingleBlock(Blocks.FIRE.defaultBlockState(), pose, buffers, LightTexture.FULL_BRIGHT, overlay);
            pose.popPose();
        }

        // The frame index is age × 1.6, capped at 15, so age 5 shows frame 8. The sprite grows
        // from 0.31 by 0.017 per age unit.
        if (explosionPhase) {
            sprite(
                    pose,
                    buffers,
                    LightTexture.FULL_BRIGHT,
                    BLAST[Math.min(15, (int) (age * 1.6F))],
                    0.5,
                    0.57,
                    0.5,
                    0.31F + 0.017F * age,
                    255,
                    yaw
            );
        } else if (recipe == WorldRecipes.Kind.EXPLOSION) {
            // Swell stays 0 until progress reaches 0.82, then rises linearly to 1 at 1.0. For
            // example, progress 0.91 gives swell 0.5 and size 0.31 + 0.14 × 0.25 = 0.345.
            var swell = Math.max(0F, (machine.animationProgress(partialTick) - 0.82F) / 0.18F);
            var size = 0.31F + 0.14F * swell * swell;
            pose.pushPose();
            // Offsetting by half the size keeps the scaled TNT centred on x and z.
            pose.translate(0.5 - size / 2, 0.32, 0.5 - size / 2);
            pose.scale(size, size, size);
            // The white flash toggles every 4 ticks, because the integer part of time/4 alternates
            // between even and odd.
            TntMinecartRenderer.renderWhiteSolidBlock(
                    minecraft.getBlockRenderer(),
                    Blocks.TNT.defaultBlockState(),
                    pose,
                    buffers,
                    light,
                    (int) (time / 4) % 2 == 0
            );
            pose.popPose();
        }

        if (machine.displayKind() == WorldRecipes.Kind.BEE && !machine.beeEgg().isEmpty()) {
            pose.pushPose();
            WorldBeeRenderer.draw(machine, pose, buffers, light, partialTick);
            pose.popPose();
        }

        // This pop matches the push taken before the facing rotation.
        pose.popPose();
    }

    /**
     * Items come from activeItems rather than displayItems. Each item orbits a narrow ellipse,
     * 0.07 by 0.22, centred on the water side (0.265625) or the mirrored lava side (0.734375), and
     * bobs by ±0.025 with a phase offset per slot.
     */
    private static void renderBasin(
            WorldInteractionBlockEntity machine,
            WorldRecipes.Kind recipe,
            float time,
            float yaw,
            PoseStack pose,
            MultiBufferSource buffers,
            int light,
            int overlay
    ) {
        var items = machine.activeItems();
        for (var slot = 0; slot < items.size(); slot++) {
            var angle = time * Math.PI / 90 + Math.PI * 2 * slot / items.size();
            var x = (recipe == WorldRecipes.Kind.WATER ? 0.265625 : 0.734375) + 0.07 * Math.cos(angle);
            var z = 0.5 + 0.22 * Math.sin(angle);
            var y = 0.216 + 0.025 * Math.sin(time * 0.12 + slot);
            renderItem(machine, items.get(slot), pose, buffers, light, overlay, x, y, z, 0.25F, time * 2, false);

            // Each item gets 7 bubbles in water or 4 smoke puffs in lava.
            var amount = recipe == WorldRecipes.Kind.WATER ? 7 : 4;
            for (var rising = 0; rising < amount; rising++) {
                // Progress cycles through [0,1) every 18 ticks for water or 34 for lava.
                // rising/amount staggers the sprites of one item, and slot × 0.17 offsets the
                // items from each other. For water at time 9, rising 2, slot 0 gives 0.5 + 0.2857
                // = 0.7857.
                var progress = (time / (recipe == WorldRecipes.Kind.WATER ? 18 : 34)
                        + (float) rising / amount + slot * 0.17F) % 1F;
                var drift = Math.sin(rising * 2.4 + progress * 3F);
                if (recipe == WorldRecipes.Kind.WATER) {
                    // A bubble rises from the item height up to 0.88 and grows from 0.032 to
                    // 0.046. Its alpha stays at 210 until progress passes 5/6, then fades; at 0.9
                    // it is 210 × 0.6 = 126.
                    sprite(
                            pose,
                            buffers,
                            light,
                            BUBBLE,
                            x + 0.023 * drift,
                            y + (0.88 - y) * progress,
                            z + 0.018 * drift,
                            0.032F + 0.014F * progress,
                            (int) (210F * Math.min(1F, (1F - progress) * 6F)),
                            yaw
                    );
                } else {
                    // The smoke frame follows progress through all 12 frames, capped at the last
                    // one. Alpha is 160 × min(8p, 1 − p): it fades in to a peak of about 142 at p
                    // = 1/9, then fades out linearly.
                    sprite(
                            pose,
                            buffers,
                            light,
                            SMOKE[Math.min(SMOKE.length - 1, (int) (progress * SMOKE.length))],
                            x + 0.03 * drift,
                            0.26 + 0.53 * progress,
                            z + 0.042 * drift,
                            0.075F + 0.08F * progress,
                            (int) (160F * Math.min(progress * 8F, 1F - progress)),
                            yaw
                    );
                }
            }
        }
    }

    /**
     * For the first 20 age units after a flux effect, the paste stage shows flux dust and
     * cobblestone. Otherwise it shows redstone and obsidian. The item lies flat at the centre
     * without spinning.
     */
    private static void renderFlux(
            WorldInteractionBlockEntity machine,
            float age,
            PoseStack pose,
            MultiBufferSource buffers,
            int light,
            int overlay
    ) {
        var paste = machine.lastEffect() == WorldRecipes.Kind.FLUX && age < 20F;
        renderItem(
                machine,
                paste ? WorldRecipes.item("fluxnetworks:flux_dust") : new ItemStack(Items.REDSTONE),
                pose,
                buffers,
                light,
                overlay,
                0.5,
                0.286,
                0.5,
                0.19F,
                0F,
                true
        );

        var size = 0.22F;
        pose.pushPose();
        // For the first 10 age units the block sits low, at 0.299 on top of the item. After that
        // it hangs at 0.62, and the half-size offset keeps it centred.
        pose.translate(0.5 - size / 2, paste && age < 10F ? 0.299 : 0.62, 0.5 - size / 2);
        pose.scale(size, size, size);
        Minecraft.getInstance()
                .getBlockRenderer()
                .renderSingleBlock(
                        (paste ? Blocks.COBBLESTONE : Blocks.OBSIDIAN).defaultBlockState(),
                        pose,
                        buffers,
                        light,
                        overlay
                );
        pose.popPose();
    }

    /**
     * Empty stacks draw nothing. The order is translate, scale, then spin about Y. A lateral item
     * is also tipped 90 degrees about X so it lies flat, and is rendered with the NONE display
     * context instead of FIXED.
     */
    private static void renderItem(
            WorldInteractionBlockEntity machine,
            ItemStack stack,
            PoseStack pose,
            MultiBufferSource buffers,
            int light,
            int overlay,
            double x,
            double y,
            double z,
            float scale,
            float rotation,
            boolean lateral
    ) {
        if (stack.isEmpty()) {
            return;
        }
        pose.pushPose();
        pose.translate(x, y, z);
        pose.scale(scale, scale, scale);
        pose.mulPose(Axis.YP.rotationDegrees(rotation));
        if (lateral) {
            pose.mulPose(Axis.XP.rotationDegrees(-90F));
        }
        Minecraft.getInstance()
                .getItemRenderer()
                .renderStatic(
                        stack,
                        lateral ? ItemDisplayContext.NONE : ItemDisplayContext.FIXED,
                        light,
                        overlay,
                        pose,
                        buffers,
                        machine.getLevel(),
                        0
                );
        pose.popPose();
    }

    /**
     * Builds textures prefix0 through prefix(size − 1) in index order.
     */
    private static ResourceLocation[] frames(String prefix, int size) {
        return IntStream.range(0, size)
                .mapToObj(index -> particle(prefix + index))
                .toArray(ResourceLocation[]::new);
    }

    /**
     * Resolves to the vanilla textures/particle folder under the default namespace.
     */
    private static ResourceLocation particle(String name) {
        return ResourceLocation.withDefaultNamespace("textures/particle/" + name + ".png");
    }

    /**
     * Draws a square quad of the given size centred on x, y, z that faces the camera. Alpha scales
     * its opacity and the texture is drawn with the translucent entity render type.
     */
    private static void sprite(
            PoseStack pose,
            MultiBufferSource buffers,
            int light,
            ResourceLocation texture,
            double x,
            double y,
            double z,
            float size,
            int alpha,
            float yaw
    ) {
        pose.pushPose();
        pose.translate(x, y, z);
        // Undoing the block's facing rotation before applying the camera orientation keeps the
        // quad facing the viewer whatever the facing.
        pose.mulPose(Axis.YP.rotationDegrees(-yaw));
        pose.mulPose(Minecraft.getInstance().getEntityRenderDispatcher().cameraOrientation());
        var consumer = buffers.getBuffer(RenderType.entityTranslucent(texture));
        var half = size / 2F;
        // The four vertices run counter-clockwise from bottom-left. v = 1 maps to the bottom edge,
        // so the texture appears upright.
        for (var vertex = 0; vertex < 4; vertex++) {
            var uvx = vertex == 0 || vertex == 3 ? 0F : 1F;
            var uvy = vertex < 2 ? 1F : 0F;
            consumer.addVertex(
                            pose.last(),
                            uvx == 0F ? -half : half,
                            uvy == 1F ? -half : half,
                            0F
                    )
                    .setColor(255, 255, 255, alpha)
                    .setUv(uvx, uvy)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(pose.last(), 0F, 0F, 1F);
        }
        pose.popPose();
    }
}
