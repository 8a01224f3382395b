/*
 * Draws the mesh item installed in a sieve as one flat, textured square lying horizontally inside
 * the block, turned to match the block's FACING. render reads the block entity's visual mesh stack
 * and looks up a render layer by the item's registry path. It draws nothing when the stack is
 * empty or the path has no layer. quad emits a single vertex, and four calls in corner order form
 * the square.
 */
package com.zendetor.client;

import com.zendetor.SieveBlock;
import com.zendetor.SieveBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** Draws the installed mesh as a flat textured quad inside the sieve. */
public final class SieveRenderer implements BlockEntityRenderer<SieveBlockEntity> {
    /**
     * Keyed by registry path alone, ignoring the namespace, so an item from any namespace whose
     * path matches one of these six names gets that texture. The map is built once, when the class
     * loads.
     */
    private static final Map<String, RenderType> LAYERS =
            Stream.of("string_mesh", "flint_mesh", "iron_mesh", "golden_mesh", "diamond_mesh", "netherite_mesh")
            .collect(Collectors.toUnmodifiableMap(key -> key, key -> RenderType.entityCutoutNoCull(
                    ResourceLocation.fromNamespaceAndPath("exdeorum", "textures/item/mesh/" + key + ".png"))));

    public SieveRenderer(BlockEntityRendererProvider.Context ctx) {}

    @Override
    public void render(SieveBlockEntity machine, float partial, PoseStack pose, MultiBufferSource buffers,
            int light, int overlay) {
        ItemStack stack = machine.visualMesh();
        if (stack.isEmpty()) return;
        RenderType layer = LAYERS.get(BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath());
        if (layer == null) return;
        pose.pushPose();
        // Centres the quad horizontally and raises it to 0.53125 (17/32) of a block.
        pose.translate(0.5, 0.53125, 0.5);
        // Negates the facing's yaw and adds 180 degrees, so the texture keeps the same orientation
        // relative to the block's front whichever way the block faces.
        pose.mulPose(Axis.YP.rotationDegrees(-machine.getBlockState()
                .getValue(SieveBlock.FACING).toYRot() + 180.0F));
        VertexConsumer out = buffers.getBuffer(layer);
        // Corners at ±0.375 give a 0.75-block square, and UVs from 0 to 1 map the whole texture
        // onto it. The no-cull layer keeps the quad visible from below as well as above.
        quad(out, pose.last(), -0.375f, -0.375f, 0, 0, light, overlay);
        quad(out, pose.last(), -0.375f, 0.375f, 0, 1, light, overlay);
        quad(out, pose.last(), 0.375f, 0.375f, 1, 1, light, overlay);
        quad(out, pose.last(), 0.375f, -0.375f, 1, 0, light, overlay);
        pose.popPose();
    }

    private static void quad(VertexConsumer out, PoseStack.Pose pose, float x, float z, float u, float v,
            int light, int overlay) {
        // An opaque white colour leaves texture colours unchanged, and the normal points straight
        // up in the pose's frame.
        out.addVertex(pose, x, 0, z).setColor(255, 255, 255, 255).setUv(u, v).setOverlay(overlay).setLight(light)
                .setNormal(pose, 0, 1, 0);
    }
}
