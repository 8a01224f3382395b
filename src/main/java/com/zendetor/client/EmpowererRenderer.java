/*
 * Renders the items an Empowerer block entity reports for display as small floating items above
 * the block. Several items are spread evenly on a circle, and each bobs and spins with game time.
 */
package com.zendetor.client;

import com.zendetor.EmpowererBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Small orbiting display of the Empowerer's materials. */
public final class EmpowererRenderer implements BlockEntityRenderer<EmpowererBlockEntity> {
    private final ItemRenderer items;

    public EmpowererRenderer(BlockEntityRendererProvider.Context context) {
        items = context.getItemRenderer();
    }

    @Override
    public void render(EmpowererBlockEntity empowerer, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int packedLight, int packedOverlay) {
        Level level = empowerer.getLevel();
        // Nothing is drawn without a level or when the block entity reports its effects as
        // disabled.
        if (level == null || empowerer.effectsDisabled()) return;
        List<ItemStack> materials = empowerer.displayedMaterials();
        // Time wraps every 240 ticks without a visible jump. The bob period is 40 ticks, which
        // divides 240, and spinning at 4.5 degrees per tick makes exactly 3 full turns in 240
        // ticks.
        float age = level.getGameTime() % 240 + partialTick;
        // A single item gets radius 0 so it floats at the block's centre instead of off to one
        // side.
        double radius = materials.size() > 1 ? 0.21D : 0.0D;
        for (int index = 0; index < materials.size(); index++) {
            // Items are spaced evenly round the circle; for example, four items sit 90 degrees
            // apart.
            double angle = index * Math.PI * 2.0D / materials.size();
            pose.pushPose();
            pose.translate(0.5D + Math.cos(angle) * radius,
                    0.53D + Math.sin(age * Math.PI / 20.0D + index) * 0.024D,
                    0.5D + Math.sin(angle) * radius);
            pose.mulPose(Axis.YP.rotationDegrees(age * 4.5F + index * 29));
            pose.scale(0.59F, 0.59F, 0.59F);
            items.renderStatic(materials.get(index), ItemDisplayContext.GROUND,
                    packedLight, packedOverlay, pose, buffers, level,
                    (int) empowerer.getBlockPos().asLong() + index);
            pose.popPose();
        }
    }
}
