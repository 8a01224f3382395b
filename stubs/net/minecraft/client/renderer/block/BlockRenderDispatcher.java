// Stand-in for Minecraft's BlockRenderDispatcher: block models (none are loaded, so every model is empty) and block drawing (no-op).
package net.minecraft.client.renderer.block;

import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

public class BlockRenderDispatcher {
    private static final BakedModel EMPTY = (state, side, random) -> List.of();

    /**
     * Always the empty model, unlike Minecraft, which returns the block's baked model.
     */
    public BakedModel getBlockModel(BlockState state) { return EMPTY; }

    public void renderSingleBlock(BlockState state, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        renderSingleBlock(state, pose, buffers, light, overlay, ModelData.EMPTY, null);
    }

    /**
     * Draws nothing, unlike Minecraft.
     */
    public void renderSingleBlock(BlockState state, PoseStack pose, MultiBufferSource buffers, int light, int overlay,
            ModelData data, RenderType renderType) {}
}
