/*
 * Makes a fake core item borrow another item's look in ItemRenderer. getModel always looks up the
 * model for whatever stack FakeCoreAppearance.display returns, in place of the stack it was given.
 * render leaves non-core stacks untouched. For a core stack whose display stack is not itself a
 * core, the original render is called with the display stack, inside
 * FakeCoreAppearance.renderBorrowed.
 */
package com.zendetor.mixin;

import com.zendetor.client.FakeCoreAppearance;
import com.zendetor.items.FakeCoreItem;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ItemRenderer.class)
public abstract class FakeCoreItemRendererMixin {

  @WrapMethod(method = "getModel")
  private BakedModel amm$borrowModel(ItemStack stack, Level level, LivingEntity entity, int seed,
      Operation<BakedModel> original) {
    // Level, entity and seed pass through unchanged. Only the stack used for the model lookup is
    // swapped.
    return original.call(FakeCoreAppearance.display(stack), level, entity, seed);
  }

  @WrapMethod(method = "render")
  private void amm$borrowAppearance(ItemStack stack, ItemDisplayContext context, boolean leftHand,
      PoseStack pose, MultiBufferSource buffers, int light, int overlay, BakedModel model,
      Operation<Void> original) {
    // Non-core stacks render with their original arguments.
    if (!FakeCoreItem.isCore(stack)) {
      original.call(stack, context, leftHand, pose, buffers, light, overlay, model);
      return;
    }
    ItemStack display = FakeCoreAppearance.display(stack);
    // Without a borrowed appearance the core renders as itself.
    if (FakeCoreItem.isCore(display)) {
      original.call(stack, context, leftHand, pose, buffers, light, overlay, model);
      return;
    }
    // The model argument is kept as given. Only the stack is swapped for the display stack, and
    // the call is run inside renderBorrowed.
    FakeCoreAppearance.renderBorrowed(() -> original.call(display, context, leftHand, pose,
        buffers, light, overlay, model));
  }
}
