/*
 * Connects Ae2LtTimeWheelCraftingCpuLogic to FactoryJobContext and QuestDetectorSignals. Unlike
 * the other CPU hooks, this one does not wrap the whole tick. Only each
 * ICraftingProvider.pushPattern call inside tryPushPattern runs within FactoryJobContext.run for
 * the last link, so the context covers just the moment a pattern is pushed to a provider. Job
 * submission and job outcome are reported to QuestDetectorSignals. A failed finishJob also cancels
 * the job context for the link.
 */
package com.zendetor.mixin;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.ICraftingLink;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.networking.crafting.ICraftingSubmitResult;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.KeyCounter;

import com.zendetor.factory.FactoryJobContext;
import com.zendetor.quests.QuestDetectorSignals;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(
    targets = "com.moakiee.ae2lt.crafting.timewheel.Ae2LtTimeWheelCraftingCpuLogic",
    remap = false)
public abstract class FactoryTimeWheelCpuMixin {

  @Shadow
  public abstract ICraftingLink getLastLink();

  @WrapOperation(
      method = "tryPushPattern",
      at = @At(
          value = "INVOKE",
          target = "Lappeng/api/networking/crafting/ICraftingProvider;pushPattern("
              + "Lappeng/api/crafting/IPatternDetails;"
              + "[Lappeng/api/stacks/KeyCounter;)Z"))
  private boolean amm$push(ICraftingProvider provider, IPatternDetails pattern,
      KeyCounter[] inputs, Operation<Boolean> original) {
    // Holds the push result out of the lambda run inside the job context.
    boolean[] accepted = {false};
    FactoryJobContext.run(getLastLink(),
        () -> accepted[0] = original.call(provider, pattern, inputs));
    // accepted starts as false. If the lambda never runs, the push is reported to tryPushPattern
    // as refused.
    return accepted[0];
  }

  /**
   * Optional hook (require = 0). It receives the result returned by trySubmitJob and the link
   * present once submission has finished.
   */
  @Inject(method = "trySubmitJob", at = @At("RETURN"), require = 0)
  private void ae2mm$questOrder(IGrid grid, ICraftingPlan plan, IActionSource source,
      ICraftingRequester requester, CallbackInfoReturnable<ICraftingSubmitResult> cir) {
    QuestDetectorSignals.submitted(grid, plan, cir.getReturnValue(), getLastLink());
  }

  @WrapMethod(method = "finishJob")
  private void ae2mm$questOutcome(boolean success, Operation<Void> original) {
    // The link is captured before the original finishJob runs. The signal therefore gets it even
    // if finishing changes what getLastLink returns.
    ICraftingLink link = getLastLink();
    original.call(success);
    QuestDetectorSignals.finished(link, success);
  }

  @Inject(method = "finishJob", at = @At("HEAD"))
  private void amm$finish(boolean success, CallbackInfo ci) {
    // Only a failed finish cancels the job context. This runs at the head of finishJob.
    if (!success) {
      FactoryJobContext.cancel(getLastLink());
    }
  }
}
