// Stand-in for Minecraft's TntMinecartRenderer: its flashing-block helper, drawn through the block renderer.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.level.block.state.BlockState;

public class TntMinecartRenderer {
    public static void renderWhiteSolidBlock(BlockRenderDispatcher renderer, BlockState state, PoseStack pose,
            MultiBufferSource buffers, int light, boolean white) {
        int overlay = white ? OverlayTexture.pack(15, 10) : OverlayTexture.NO_OVERLAY;
        // Draws nothing through the empty stub dispatcher; Minecraft draws the block.
        renderer.renderSingleBlock(state, pose, buffers, light, overlay);
    }
}
