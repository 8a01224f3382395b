/*
 * Draws a block entity's displayed materials as small items spinning about the vertical axis above
 * the block centre, then a larger textured cube around the same point. The cube model is baked
 * once in the constructor and reused for every render call. materialPosition is public and static,
 * so the same layout can be computed without a renderer instance.
 */
package com.zendetor.client;

import com.zendetor.AEEnergizingBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import owmii.powah.lib.client.util.RenderTypes;

public final class AEEnergizingRenderer implements BlockEntityRenderer<AEEnergizingBlockEntity> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("ae2mm",
            "textures/block/ae_energizing_orb/energy_charge.png");
    private final ModelPart cube;
    private final ItemRenderer itemRenderer;

    public AEEnergizingRenderer(BlockEntityRendererProvider.Context context) {
        itemRenderer = context.getItemRenderer();
        MeshDefinition mesh = new MeshDefinition();
        mesh.getRoot().addOrReplaceChild("cube", CubeListBuilder.create()
                        .mirror()
                        .addBox(-2.5F, -2.5F, -2.5F, 5, 5, 5),
                PartPose.ZERO
        );
        // The 20×10 texture size matches the standard box unwrap of a 5×5×5 cube: four faces
        // across and two rows down.
        cube = LayerDefinition.create(mesh, 20, 10).bakeRoot().getChild("cube");
    }

    /** Position of material {@code index} of {@code count}: centred when alone, otherwise on a small ring. */
    public static Vec3 materialPosition(int index, int count) {
        if (count <= 1) {
            return new Vec3(0.5, 0.6, 0.5);
        }
        // Four materials get angles 0°, 90°, 180° and 270°, placing each 0.1 block from the centre
        // at a height of 0.6.
        double angle = 2 * Math.PI * index / count;
        return new Vec3(0.5 + 0.1 * Math.cos(angle), 0.6, 0.5 + 0.1 * Math.sin(angle));
    }

    @Override
    public void render(AEEnergizingBlockEntity be, float tick, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        List<ItemStack> minerals = be.getDisplayedMaterials();
        // One full turn every 200 game ticks, with the partial tick smoothing between them;
        // without a level the angle stays 0.
        float rot = be.getLevel() == null ? 0 : -((be.getLevel().getGameTime() % 200 + tick) / 200.0F) * 360.0F;

        for (int i = 0; i < minerals.size(); i++) {
            Vec3 anchor = materialPosition(i, minerals.size());
            pose.pushPose();
            pose.translate(anchor.x, anchor.y, anchor.z);
            // Each item is drawn at 35% size after being moved to its anchor, so the spin happens
            // about that anchor.
            pose.scale(0.35F, 0.35F, 0.35F);
            pose.mulPose(Axis.YP.rotationDegrees(rot));
            itemRenderer.renderStatic(minerals.get(i), ItemDisplayContext.FIXED, light, overlay, pose, buffers, be.getLevel(), 0);
            pose.popPose();
        }

        pose.pushPose();
        pose.translate(0.5, 0.6, 0.5);
        pose.scale(1.8F, 1.8F, 1.8F);
        // Scaled by 1.8 about the same centre as the items and drawn with the powah blended render
        // type named for having no depth.
        cube.render(pose, buffers.getBuffer(RenderTypes.entityBlendedNoDept(TEXTURE)), light, overlay);
        pose.popPose();
    }
}
