/*
 * Draws a 3D preview of a recipe's block structure inside a JEI recipe layout. Each draw centres a
 * pose in the widget and scales the structure so its box diagonal fits the smaller side. It then
 * applies pitch and yaw from FactoryPreviewRotation and renders each cell's block state at its
 * offset with full brightness and depth testing.
 */
package com.zendetor.integration.jei;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;

import mezz.jei.api.gui.widgets.IRecipeWidget;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.navigation.ScreenPosition;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;

final class FactoryPreviewWidget implements IRecipeWidget {
    private final FactoryJeiRecipe recipe;
    private final FactoryPreviewRotation rotation;
    private final ScreenPosition position;
    private final int width;
    private final int height;

    FactoryPreviewWidget(FactoryJeiRecipe recipe, FactoryPreviewRotation rotation, int x, int y, int width, int height) {
        this.recipe = recipe;
        this.rotation = rotation;
        this.position = new ScreenPosition(x, y);
        this.width = width;
        this.height = height;
    }

    @Override
    public ScreenPosition getPosition() {
        return position;
    }

    @Override
    public void drawWidget(GuiGraphics graphics, double mouseX, double mouseY) {
        // Flush pending GUI draws before rendering the depth-tested block models.
        graphics.flush();
        RenderSystem.enableDepthTest();
        var pose = graphics.pose();
        pose.pushPose();
        try {
            pose.translate(width / 2.0, height / 2.0, 120);

            // Diagonal of a 29×49×31 box; the translate below moves that box's centre (14.5, 24.5,
            // 15.5) to the origin so rotation pivots around it.
            double diagonal = Math.sqrt(29 * 29 + 49 * 49 + 31 * 31);
            // For a 100×80 widget: 0.96 × 80 / 64.83 ≈ 1.18 pixels per block unit.
            float scale = (float) (0.96 * Math.min(width, height) / diagonal);
            // Negative Y flips the model so world up is screen up, since GUI Y grows downward.
            pose.scale(scale, -scale, scale);
            pose.mulPose(Axis.XP.rotationDegrees(rotation.pitch));
            pose.mulPose(Axis.YP.rotationDegrees(rotation.yaw));
            pose.translate(-14.5, -24.5, -15.5);

            var minecraft = Minecraft.getInstance();
            var dispatcher = minecraft.getBlockRenderer();
            var buffers = minecraft.renderBuffers().bufferSource();
            for (var cell : recipe.cells()) {
                var state = cell.state();
                // Render each block at its offset within the structure.
                pose.pushPose();
                var offset = cell.offset();
                pose.translate(offset.getX(), offset.getY(), offset.getZ());
                dispatcher.renderSingleBlock(
                    state,
                    pose,
                    buffers,
                    LightTexture.FULL_BRIGHT,
                    OverlayTexture.NO_OVERLAY
                );
                pose.popPose();
            }
            // Draws the buffered block geometry before depth testing is turned off below.
            buffers.endBatch();
        } finally {
            // Runs even if rendering throws, so the pose stack and depth state are always
            // restored.
            pose.popPose();
            RenderSystem.disableDepthTest();
        }
    }
}
