/*
 * Hooks both ends of CraftingLink.cancel. At the head, the link is passed to
 * FactoryJobContext.cancel. At the return, QuestDetectorSignals.finished is sent with success
 * false, but only when isCanceled reports the link as cancelled after the original body has run.
 */
package com.zendetor.mixin;

import appeng.api.networking.crafting.ICraftingLink;
import appeng.crafting.CraftingLink;

import com.zendetor.factory.FactoryJobContext;
import com.zendetor.quests.QuestDetectorSignals;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = CraftingLink.class, remap = false)
public abstract class FactoryCraftingLinkMixin {

  @Inject(method = "cancel", at = @At("RETURN"))
  private void ae2mm$questCancel(CallbackInfo ci) {
    ICraftingLink link = (ICraftingLink) this;
    if (link.isCanceled()) {
      QuestDetectorSignals.finished(link, false);
    }
  }

  @Inject(method = "cancel", at = @At("HEAD"))
  private void amm$cancel(CallbackInfo ci) {
    FactoryJobContext.cancel((ICraftingLink) this);
  }
}
