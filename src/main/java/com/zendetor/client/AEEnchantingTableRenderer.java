/*
 * Client renderer that draws the table's slot 0 item every frame, animated from the level's game
 * time and the partial tick.
 */
package com.zendetor.client;

import com.zendetor.AEEnchantingTableBlockEntity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.level.Level;

/**
 * Shows the item in the table's slot floating above the table top. It turns slowly while idle and
 * four times as fast while the table is enchanting it.
 */
public final class AEEnchantingTableRenderer implements BlockEntityRenderer<AEEnchantingTableBlockEntity> {
    private final ItemRenderer items;

    public AEEnchantingTableRenderer(BlockEntityRendererProvider.Context context) {
        items = context.getItemRenderer();
    }

    @Override
    public void render(AEEnchantingTableBlockEntity table, float partialTick, PoseStack pose,
            MultiBufferSource buffers, int light, int overlay) {
        Level level = table.getLevel();
        if (level == null) {
            // Without a level there is no game time to animate from, so nothing is drawn.
            return;
        }
        var stack = table.getItem(0);
        if (stack.isEmpty()) {
            return;
        }
        // 240 ticks is a whole number of turns at both speeds (240 × 1.5 = 360 and 240 × 6 = 1440
        // degrees) and four bob periods of 60 ticks, so the wrap causes no visible jump.
        float phase = level.getGameTime() % 240L + partialTick;
        float speed = table.isWorking() ? 6.0F : 1.5F;
        pose.pushPose();
        // The table top is at 0.75, so the item hovers a little above it and bobs gently.
        pose.translate(0.5D, 0.95D + Math.sin(phase * Math.PI / 30.0D) * 0.04D, 0.5D);
        pose.mulPose(Axis.YP.rotationDegrees(phase * speed));
        pose.scale(0.6F, 0.6F, 0.6F);
        // The seed taken from the block position keeps any randomised item model the same for each
        // table across frames.
        items.renderStatic(stack, ItemDisplayContext.GROUND, light, overlay, pose, buffers, level,
                (int) table.getBlockPos().asLong());
        pose.popPose();
    }
}
