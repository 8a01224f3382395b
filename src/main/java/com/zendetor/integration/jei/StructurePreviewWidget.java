/*
 * Draws a 3D preview of a block structure as a JEI recipe widget. Each entry of a generic cell
 * list is mapped to a block offset and a block state through the two supplied functions, and each
 * block is rendered full-bright through the current GUI pose. The structure is centred in the
 * widget box and scaled so that the length of the size vector fits the shorter side of the box. It
 * is then turned by the pitch and yaw held in ReactorPreviewRotation. drawWidget flushes pending
 * GUI drawing first, and in a finally block pops its pose and disables depth testing even if
 * rendering throws.
 */
package com.zendetor.integration.jei;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;
import java.util.function.Function;

import mezz.jei.api.gui.widgets.IRecipeWidget;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.navigation.ScreenPosition;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

final class StructurePreviewWidget<T> implements IRecipeWidget {
    private final List<T> cells;
    private final BlockPos size;
    private final Function<T, BlockPos> offsets;
    private final Function<T, BlockState> states;
    private final ReactorPreviewRotation rotation;
    private final ScreenPosition position;
    private final int width;
    private final int height;

    StructurePreviewWidget(
            List<T> cells,
            BlockPos size,
            Function<T, BlockPos> offsets,
            Function<T, BlockState> states,
            ReactorPreviewRotation rotation,
            int x,
            int y,
            int width,
            int height) {
        this.cells = cells;
        this.size = size;
        this.offsets = offsets;
        this.states = states;
        this.rotation = rotation;
        position = new ScreenPosition(x, y);
        this.width = width;
        this.height = height;
    }

    @Override
    public ScreenPosition getPosition() {
        return position;
    }

    @Override
    public void drawWidget(GuiGraphics graphics, double mouseX, double mouseY) {
        // Flushing sends earlier batched GUI drawing out before depth testing is switched on for
        // the blocks.
        graphics.flush();
        RenderSystem.enableDepthTest();
        PoseStack pose = graphics.pose();
        pose.pushPose();
        try {
            // Moves the origin to the middle of the width by height box and 120 units forward on
            // Z.
            pose.translate(width / 2.0, height / 2.0, 120.0);
            // The scale is the shorter side divided by the length of the size vector. For example,
            // a 3x3x3 size has length about 5.196, so an 80-pixel-tall box gives about 15.4 pixels
            // per block.
            float scale = (float) (Math.min(width, height) / Math.sqrt(size.distSqr(BlockPos.ZERO)));
            // Y is negated because screen Y grows downward while block Y grows upward.
            pose.scale(scale, -scale, scale);
            pose.mulPose(Axis.XP.rotationDegrees(rotation.pitch));
            pose.mulPose(Axis.YP.rotationDegrees(rotation.yaw));
            // Shifts by half the size so the structure's centre sits on the rotation pivot; for a
            // size of 3, that is -1.5 on each axis.
            pose.translate(-size.getX() / 2.0, -size.getY() / 2.0, -size.getZ() / 2.0);

            Minecraft minecraft = Minecraft.getInstance();
            BlockRenderDispatcher blockRenderer = minecraft.getBlockRenderer();
            MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
            // Each cell gets its own push and pop so that one offset does not add onto the next.
            for (T cell : cells) {
                BlockState state = states.apply(cell);
                pose.pushPose();
                BlockPos offset = offsets.apply(cell);
                pose.translate(offset.getX(), offset.getY(), offset.getZ());
                blockRenderer.renderSingleBlock(state, pose, buffers, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
                pose.popPose();
            }
            // Draws all buffered block geometry while depth testing is still enabled.
            buffers.endBatch();
        } finally {
            pose.popPose();
            RenderSystem.disableDepthTest();
        }
    }
}
