/*
 * Draws the display block's front-face overlay and, for blocks that head a display wall, a larger
 * panel across that wall. render first draws the wall through renderWall when displayWallFront is
 * non-null, then the energy hub animation when the block is a formed energy hub controller, then
 * one face overlay: a blue frame while the player holds an assignment tool, otherwise
 * role-specific text rows. Every drawing step brackets its transforms in PoseStack push/pop inside
 * try/finally, so the caller's matrix comes back unchanged. getRenderBoundingBox widens the
 * culling box to cover the areas those wall and animation passes draw into.
 */
package com.zendetor.client;

import com.zendetor.MultiblockDisplayBlock;
import com.zendetor.MultiblockDisplayBlockEntity;
import com.zendetor.MysticProjectionOperations;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class MultiblockDisplayRenderer implements BlockEntityRenderer<MultiblockDisplayBlockEntity> {
    /**
     * Colors are ARGB with full alpha; BLUE fills the highlight frame and RED marks missing or
     * illegal entries.
     */
    private static final int TITLE = 0xFFD5A9FF;
    private static final int GREEN = 0xFF55FF55;
    private static final int YELLOW = 0xFFFFFF55;
    private static final int BLUE = 0xFF348AFF;
    private static final int RED = 0xFFFF5555;
    /**
     * Taken once from the provider context; wallLabel and line measure text with it, and
     * renderWall uses it to wrap long lists into rows.
     */
    private final Font font;

    public MultiblockDisplayRenderer(BlockEntityRendererProvider.Context context) {
        font = context.getFont();
    }

    /**
     * The energy animation case is checked first, so it wins even when a wall front is also set;
     * inflate(0.05) keeps geometry drawn just past block faces, such as the wall plane 0.506 from
     * the centre, inside the box.
     */
    @Override
    public AABB getRenderBoundingBox(MultiblockDisplayBlockEntity screen) {
        BlockPos pos = screen.getBlockPos();
        Direction front = screen.displayWallFront();
        if (showsEnergyAnimation(screen)) {
            Direction right = screen.getBlockState().getValue(MultiblockDisplayBlock.FACING).getCounterClockWise();
            // Covers the block plus one block to the right of FACING and two blocks up: a box two
            // blocks wide and three tall.
            return AABB.encapsulatingFullBlocks(pos, pos.relative(right).above(2)).inflate(0.05);
        }
        if (front == null) return new AABB(pos);
        Direction right = front.getCounterClockWise();
        // Spans from one block left of the wall front through three blocks right and three up:
        // five blocks wide and four tall.
        return AABB.encapsulatingFullBlocks(pos.relative(right.getOpposite()), pos.relative(right, 3).above(3)).inflate(0.05);
    }

    /**
     * Shared by the culling box and render, so the box is enlarged exactly when the animation is
     * drawn.
     */
    static boolean showsEnergyAnimation(MultiblockDisplayBlockEntity screen) {
        return screen.formed()
                && screen.role() == MultiblockDisplayBlockEntity.Role.ENERGY_HUB_CONTROLLER;
    }

    @Override
    public void render(MultiblockDisplayBlockEntity screen, float partial, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        // May be null; the highlight test below checks it before reading held items.
        var player = Minecraft.getInstance().player;
        if (screen.displayWallFront() != null) {
            renderWall(screen, pose, buffers);
        }
        if (showsEnergyAnimation(screen) && screen.getLevel() != null) {
            // game ticks to milliseconds (50 ms per tick)
            double elapsedMs = (screen.getLevel().getGameTime() - screen.energyAnimationStart() + partial) * 50.0;
            EnergyHubWallAnimation.render(
                    screen.getBlockState().getValue(MultiblockDisplayBlock.FACING),
                    elapsedMs,
                    pose,
                    buffers);
        }
        // The frame needs a block that can become a pattern, a non-spectator player and an
        // assignment tool in either hand; it replaces the role text.
        boolean highlight = screen.canBecomePattern() && player != null && !player.isSpectator()
                && (MysticProjectionOperations.isAssignmentTool(player.getMainHandItem())
                || MysticProjectionOperations.isAssignmentTool(player.getOffhandItem()));
        // A block with role NONE draws nothing on its face unless the frame is shown.
        if (!highlight && screen.role() == MultiblockDisplayBlockEntity.Role.NONE) {
            return;
        }
        pose.pushPose();
        try {
            pose.translate(0.5, 0.5, 0.5);
            pose.mulPose(Axis.YP.rotationDegrees(-screen.getBlockState().getValue(MultiblockDisplayBlock.FACING).toYRot()));
            // After centring and turning to FACING, the face plane sits 0.002 in front of the
            // block surface rather than on it.
            pose.translate(0, 0, 0.502);
            if (highlight) {
                var vertices = buffers.getBuffer(RenderType.debugQuads());
                // Four bars make a hollow square between 0.463 and 0.49 from the centre; the top
                // and bottom bars span the full width, and the side bars stop at the inner edge so
                // corners are not covered twice.
                float edge = 0.49F;
                float inner = 0.463F;
                bar(vertices, pose.last(), -edge, inner, edge, edge);
                bar(vertices, pose.last(), -edge, -edge, edge, -inner);
                bar(vertices, pose.last(), -edge, -inner, -inner, inner);
                bar(vertices, pose.last(), inner, -inner, edge, inner);
            } else if (screen.role() == MultiblockDisplayBlockEntity.Role.ENERGY_HUB_CONTROLLER) {
                // Five rows at y from -0.28 to 0.28 in steps of 0.14; line negates y, so the most
                // negative value is drawn at the top.
                line(Component.translatable("gui.ae2mm.mystic_projection.screen_controller"), -0.280F, TITLE, pose, buffers);
                line(Component.translatable(screen.formed() ? "gui.ae2mm.mystic_projection.good"
                        : "gui.ae2mm.mystic_projection.unformed"), -0.140F, screen.formed() ? GREEN : YELLOW, pose, buffers);
                // Generation and balance are formatted with the factory screen's tesla formatter,
                // so both screens show the same number format.
                line(Component.translatable("gui.ae2mm.energy_hub.generation",
                        AdaptiveCompactFactoryScreen.formatTeslaCount(screen.energyGeneration())), 0.000F, GREEN, pose, buffers);
                line(Component.translatable("gui.ae2mm.energy_hub.balance",
                        AdaptiveCompactFactoryScreen.formatTeslaCount(screen.energyBalance())), 0.140F, GREEN, pose, buffers);
                line(Component.translatable(screen.energyConnected()
                        ? "gui.ae2mm.energy_hub.connected"
                        : "gui.ae2mm.energy_hub.disconnected"),
                        0.280F, screen.energyConnected() ? GREEN : YELLOW, pose, buffers);
            } else if (screen.role() == MultiblockDisplayBlockEntity.Role.IMMERSIVE_TOWER_CONTROLLER) {
                line(Component.translatable("gui.ae2mm.mystic_projection.screen_controller"), -0.280F, TITLE, pose, buffers);
                line(Component.translatable(screen.formed() ? "gui.ae2mm.mystic_projection.good"
                        : "gui.ae2mm.mystic_projection.unformed"), -0.140F, screen.formed() ? GREEN : YELLOW, pose, buffers);
                line(Component.translatable("gui.ae2mm.mystic_projection.parallel", screen.clientParallel()), 0.000F, GREEN, pose, buffers);
                line(Component.translatable("gui.ae2mm.mystic_projection.speed", screen.clientDuration()), 0.140F, GREEN, pose, buffers);
                line(Component.translatable(screen.clientConnected()
                        ? "gui.ae2mm.mystic_projection.connected"
                        : "gui.ae2mm.mystic_projection.disconnected"),
                        0.280F, screen.clientConnected() ? GREEN : YELLOW, pose, buffers);
            } else if (screen.role() == MultiblockDisplayBlockEntity.Role.ENERGY_HUB_UPGRADE) {
                line(Component.translatable("gui.ae2mm.energy_hub.upgrade"), -0.055F, TITLE, pose, buffers);
                line(Component.translatable("gui.ae2mm.energy_hub.open_upgrade"), 0.065F, GREEN, pose, buffers);
            } else if (screen.role() == MultiblockDisplayBlockEntity.Role.CONTROLLER) {
                line(Component.translatable("gui.ae2mm.mystic_projection.screen_controller"), -0.280F, TITLE, pose, buffers);
                line(Component.translatable(screen.formed() ? "gui.ae2mm.mystic_projection.good"
                        : "gui.ae2mm.mystic_projection.unformed"), -0.140F, screen.formed() ? GREEN : YELLOW, pose, buffers);
                line(Component.translatable("gui.ae2mm.mystic_projection.parallel", screen.clientParallel()), 0.000F, GREEN, pose, buffers);
                line(Component.translatable("gui.ae2mm.mystic_projection.speed", screen.clientDuration()), 0.140F, GREEN, pose, buffers);
                line(Component.translatable(screen.clientConnected()
                        ? "gui.ae2mm.mystic_projection.connected"
                        : "gui.ae2mm.mystic_projection.disconnected"),
                        0.280F, screen.clientConnected() ? GREEN : YELLOW, pose, buffers);
            } else if (screen.role() == MultiblockDisplayBlockEntity.Role.PROJECTION_SLOT) {
                line(Component.translatable("gui.ae2mm.mystic_projection.screen_slot"), -0.055F, TITLE, pose, buffers);
                line(Component.translatable("gui.ae2mm.mystic_projection.screen_slot_prompt"), 0.065F, GREEN, pose, buffers);
            } else {
                line(Component.translatable("gui.ae2mm.mystic_projection.screen_pattern"), -0.055F, TITLE, pose, buffers);
                line(Component.literal(screen.usedPatterns() + "/36"), 0.065F, GREEN, pose, buffers);
                // Counts the set bits of the illegal-slot mask: a mask of 0b1011 gives 3, and the
                // red row appears only when the count is above zero.
                int illegal = Long.bitCount(screen.mysticIllegalSlots());
                if (illegal > 0) line(Component.translatable("gui.ae2mm.mystic_projection.illegal", illegal), 0.195F, RED, pose, buffers);
            }
        } finally {
            pose.popPose();
        }
    }

    /**
     * Turned to the wall front, the origin moves 1.5 left, 0.5 up and 0.506 out, so every wall
     * coordinate below is measured from that corner.
     */
    private void renderWall(MultiblockDisplayBlockEntity screen, PoseStack pose, MultiBufferSource buffers) {
        pose.pushPose();
        try {
            pose.translate(0.5, 0.5, 0.5);
            pose.mulPose(Axis.YP.rotationDegrees(-screen.displayWallFront().toYRot()));
            pose.translate(-1.5, 0.5, 0.506);
            // A ritual preview takes priority: the method returns after it without drawing
            // material text or item icons, and the mesh is also skipped when effects are disabled
            // or no mesh is produced.
            if (screen.clientRitualTakesPriority()) {
                MysticOccultismPreview.Mesh mesh = screen.effectsDisabled()
                        ? null
                        : MysticOccultismPreview.mesh(screen.clientRitual());
                if (mesh != null) {
                    pose.pushPose();
                    pose.translate(2.5, 1.5, 0.0);
                    // Picks the smaller factor that fits the mesh's X extent into 4.8 and its Z
                    // extent into 2.8; for bounds 12 by 5 that is min(0.4, 0.56) = 0.4, and
                    // extents below 1 are treated as 1.
                    float xy = (float) Math.min(4.8 / Math.max(1.0, mesh.bounds().getXsize()),
                            2.8 / Math.max(1.0, mesh.bounds().getZsize()));
                    // The depth scale flattens the mesh's height to about 0.022 whatever its Y
                    // size, and the 90° X rotation then lays that height along the wall's depth.
                    pose.scale(xy, xy, 0.022F / (float) Math.max(1.0, mesh.bounds().getYsize()));
                    pose.mulPose(Axis.XP.rotationDegrees(90));
                    Vec3 center = mesh.center();
                    // Places the mesh's X/Z centre and its lowest Y at the anchor point 2.5 right
                    // and 1.5 up on the wall.
                    pose.translate(-center.x, -mesh.bounds().minY, -center.z);
                    MysticOccultismPreview.render(mesh, pose.last(), buffers);
                    pose.popPose();
                }
                return;
            }
            // When this list is empty, no labels are drawn and the icon loop below draws nothing.
            List<ItemStack> missing = screen.clientMissing();
            if (!missing.isEmpty()) {
                wallLabel(Component.translatable("gui.ae2mm.mystic_projection.order_materials"), 1.500, 0.500, GREEN, pose, buffers);
                wallLabel(Component.translatable("gui.ae2mm.mystic_projection.bookmark_materials"), 0.500, 0.130, YELLOW, pose, buffers);
                List<ItemStack> unavailable = screen.materialPatternMissing();
                if (!unavailable.isEmpty()) {
                    MutableComponent patternNames = Component.empty();
                    for (ItemStack stack : unavailable) {
                        // A separator is added only once a name is already present, so the first
                        // name gets no leading spaces.
                        if (!patternNames.getSiblings().isEmpty()) patternNames.append("  ");
                        patternNames.append(stack.getHoverName());
                    }
                    wallLabel(Component.translatable("gui.ae2mm.mystic_projection.missing_patterns"), 0.500, 0.880, RED, pose, buffers);
                    // Names wrap to 80 font units per row, and four rows are visible at a time.
                    List<FormattedCharSequence> rows = font.split(patternNames, 80);
                    // scroll through the rows when they don't fit
                    int last = Math.max(0, rows.size() - 4);
                    int first = last == 0 || screen.getLevel() == null ? 0
                            : (int) ((screen.getLevel().getGameTime() / 45L) % (last + 1));
                    pose.pushPose();
                    pose.translate(0.075, 0.740, 0.002);
                    // The negative y scale keeps text upright while font y grows downward, so each
                    // row sits 11 font units below the last.
                    pose.scale(0.0105F, -0.0105F, 0.0105F);
                    for (int row = first; row < Math.min(first + 4, rows.size()); row++) {
                        font.drawInBatch(rows.get(row), 0, (row - first) * 11, RED, false,
                                pose.last().pose(), buffers, Font.DisplayMode.NORMAL, 0, LightTexture.FULL_BRIGHT);
                    }
                    pose.popPose();
                }
                MutableComponent text = Component.empty();
                for (ItemStack stack : missing) {
                    if (!text.getSiblings().isEmpty()) text.append("  ");
                    text.append(Component.translatable("gui.ae2mm.mystic_projection.material_amount", stack.getHoverName(), stack.getCount()));
                }
                // Material amounts wrap at 123 units with a five-row window and 10-unit spacing,
                // and scroll on the same 45-tick rule.
                List<FormattedCharSequence> rows = font.split(text, 123);
                int last = Math.max(0, rows.size() - 5);
                int first = last == 0 || screen.getLevel() == null ? 0
                        : (int) ((screen.getLevel().getGameTime() / 45L) % (last + 1));
                pose.pushPose();
                pose.translate(2.060, 0.900, 0.002);
                pose.scale(0.0150F, -0.0150F, 0.0150F);
                for (int row = first; row < Math.min(first + 5, rows.size()); row++) {
                    font.drawInBatch(rows.get(row), 0, (row - first) * 10, RED, false,
                            pose.last().pose(), buffers, Font.DisplayMode.NORMAL, 0, LightTexture.FULL_BRIGHT);
                }
                pose.popPose();
            }
            var renderer = Minecraft.getInstance().getItemRenderer();
            // Up to 16 icons fill a 4×4 grid in 0.23 steps, with columns from i % 4 and rows from
            // i / 4 going down; i = 5 sits at (4.385, 0.623). Each icon passes i as its seed.
            for (int i = 0; i < Math.min(16, missing.size()); i++) {
                pose.pushPose();
                pose.translate(4.155 + (i % 4) * 0.230, 0.853 - (i / 4) * 0.230, 0.008);
                pose.scale(0.19F, 0.19F, 0.12F);
                renderer.renderStatic(missing.get(i), ItemDisplayContext.GUI,
                        LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, pose,
                        buffers, screen.getLevel(), i);
                pose.popPose();
            }
        } finally {
            pose.popPose();
        }
    }

    /**
     * Centres text on (x, y) and scales it to at most 0.017 and at most 0.86 wide: width 100 gives
     * min(0.017, 0.0086) = 0.0086. Math.max(1, width) avoids dividing by zero on empty text.
     */
    private void wallLabel(Component text, double x, double y, int color, PoseStack pose, MultiBufferSource buffers) {
        int width = font.width(text);
        float scale = Math.min(0.017F, 0.86F / Math.max(1, width));
        pose.pushPose();
        pose.translate(x, y, 0.002);
        pose.scale(scale, -scale, scale);
        font.drawInBatch(text, -width / 2.0F, -font.lineHeight / 2.0F, color, false,
                pose.last().pose(), buffers, Font.DisplayMode.NORMAL, 0, LightTexture.FULL_BRIGHT);
        pose.popPose();
    }

    /**
     * Centres a face row horizontally and moves it to -y; the scale is capped at 0.009 and shrunk
     * so the text fits 0.9 wide. Width 80 gives 0.01125, so the cap of 0.009 applies.
     */
    private void line(Component text, float y, int color, PoseStack pose, MultiBufferSource buffers) {
        int width = font.width(text);
        float scale = Math.min(0.0090F, 0.90F / Math.max(1, width));
        pose.pushPose();
        pose.translate(0, -y, 0);
        pose.scale(scale, -scale, scale);
        font.drawInBatch(text, -width / 2.0F, -font.lineHeight / 2.0F, color, false, pose.last().pose(),
                buffers, Font.DisplayMode.NORMAL, 0, LightTexture.FULL_BRIGHT);
        pose.popPose();
    }

    /**
     * Emits one quad in the face plane at z 0, corners in order bottom-left, bottom-right,
     * top-right, top-left, all in BLUE.
     */
    private static void bar(VertexConsumer out, PoseStack.Pose pose, float left, float bottom, float right, float top) {
        out.addVertex(pose, left, bottom, 0).setColor(BLUE);
        out.addVertex(pose, right, bottom, 0).setColor(BLUE);
        out.addVertex(pose, right, top, 0).setColor(BLUE);
        out.addVertex(pose, left, top, 0).setColor(BLUE);
    }
}
