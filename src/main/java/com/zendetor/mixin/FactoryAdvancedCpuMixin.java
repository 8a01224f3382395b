/*
 * Connects the crafting CPU logic class AdvCraftingCPULogic to FactoryJobContext. Each
 * tickCraftingLogic call runs inside FactoryJobContext.run, using the CPU's last crafting link.
 * When finishJob is called with success false, FactoryJobContext.cancel is called for that same
 * link. The cancel hook runs at the head of finishJob, so it reads the link before the original
 * body runs.
 */
package com.zendetor.mixin;

import appeng.api.networking.crafting.ICraftingLink;
import appeng.api.networking.energy.IEnergyService;
import appeng.me.service.CraftingService;

import com.zendetor.factory.FactoryJobContext;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.pedroksl.advanced_ae.common.logic.AdvCraftingCPULogic", remap = false)
public abstract class FactoryAdvancedCpuMixin {

  @Shadow
  public abstract ICraftingLink getLastLink();

  @WrapMethod(method = "tickCraftingLogic")
  private void amm$tick(IEnergyService energy, CraftingService crafting,
      Operation<Void> original) {
    // The original tick receives its arguments unchanged. The wrapper only adds the surrounding
    // context call.
    FactoryJobContext.run(getLastLink(), () -> original.call(energy, crafting));
  }

  @Inject(method = "finishJob", at = @At("HEAD"))
  private void amm$finish(boolean success, CallbackInfo ci) {
    if (!success) {
      FactoryJobContext.cancel(getLastLink());
    }
  }
}
