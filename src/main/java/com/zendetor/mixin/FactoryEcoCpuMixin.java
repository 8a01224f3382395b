/*
 * Connects ECOCraftingCPULogic to FactoryJobContext and QuestDetectorSignals. Ticks run inside
 * FactoryJobContext.run for the last link. After trySubmitJob returns, its submit result goes to
 * QuestDetectorSignals.submitted together with the last link. finishJob is wrapped to report the
 * outcome afterwards, and it is also hooked at its head so that a failure cancels the job context.
 */
package com.zendetor.mixin;

import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.ICraftingLink;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.networking.crafting.ICraftingSubmitResult;
import appeng.api.networking.energy.IEnergyService;
import appeng.api.networking.security.IActionSource;
import appeng.me.service.CraftingService;

import com.zendetor.factory.FactoryJobContext;
import com.zendetor.quests.QuestDetectorSignals;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = {
    "cn.dancingsnow.neoecoae.crafting.execution.ECOCraftingCPULogic",
    "cn.dancingsnow.neoecoae.grid.crafting.execution.cpu.ECOCraftingCPULogic"
}, remap = false)
public abstract class FactoryEcoCpuMixin {

  @Shadow
  public abstract ICraftingLink getLastLink();

  @WrapMethod(method = "tickCraftingLogic")
  private void amm$tick(IEnergyService energy, CraftingService crafting,
      Operation<Void> original) {
    FactoryJobContext.run(getLastLink(), () -> original.call(energy, crafting));
  }

  // require = 0 makes this hook optional. The link is read after trySubmitJob has returned, so it
  // reflects any link set during submission.
  @Inject(method = "trySubmitJob", at = @At("RETURN"), require = 0)
  private void ae2mm$questOrder(IGrid grid, ICraftingPlan plan, IActionSource source,
      ICraftingRequester requester, CallbackInfoReturnable<ICraftingSubmitResult> cir) {
    QuestDetectorSignals.submitted(grid, plan, cir.getReturnValue(), getLastLink());
  }

  @WrapMethod(method = "finishJob")
  private void ae2mm$questOutcome(boolean success, Operation<Void> original) {
    // The link is read before finishing, since finishing may clear it.
    ICraftingLink link = getLastLink();
    original.call(success);
    // Runs after the original finishJob, with the same success flag the caller passed.
    QuestDetectorSignals.finished(link, success);
  }

  @Inject(method = "finishJob", at = @At("HEAD"))
  private void amm$finish(boolean success, CallbackInfo ci) {
    if (!success) {
      // A successful finish makes no FactoryJobContext call here.
      FactoryJobContext.cancel(getLastLink());
    }
  }
}
