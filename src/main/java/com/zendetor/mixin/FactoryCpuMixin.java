/*
 * Applies to appeng's own CraftingCpuLogic the same pair of FactoryJobContext calls used for the
 * other crafting CPU classes. Each tickCraftingLogic call is wrapped in FactoryJobContext.run with
 * the current last link. A finishJob with success false calls FactoryJobContext.cancel on that
 * link.
 */
package com.zendetor.mixin;

import appeng.api.networking.crafting.ICraftingLink;
import appeng.api.networking.energy.IEnergyService;
import appeng.crafting.execution.CraftingCpuLogic;
import appeng.me.service.CraftingService;

import com.zendetor.factory.FactoryJobContext;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = CraftingCpuLogic.class, remap = false)
public abstract class FactoryCpuMixin {

  @Shadow
  public abstract ICraftingLink getLastLink();

  @WrapMethod(method = "tickCraftingLogic")
  private void amm$tick(IEnergyService energy, CraftingService crafting,
      Operation<Void> original) {
    FactoryJobContext.run(getLastLink(), () -> original.call(energy, crafting));
  }

  @Inject(method = "finishJob", at = @At("HEAD"))
  private void amm$finish(boolean success, CallbackInfo ci) {
    if (!success) {
      // A successful finish makes no FactoryJobContext call here. The cancel for a failure runs
      // before finishJob's own code.
      FactoryJobContext.cancel(getLastLink());
    }
  }
}
