// Stand-in for AE2's InscriberTESR: draws the inscriber's items and press (drawing is a no-op here).
package appeng.client.render.tesr;

import appeng.blockentity.misc.InscriberBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;

public final class InscriberTESR implements BlockEntityRenderer<InscriberBlockEntity> {
    public InscriberTESR(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(InscriberBlockEntity inscriber, float partialTick, PoseStack pose, MultiBufferSource buffers,
            int light, int overlay) {}
}
