/*
 * Adjusts CraftConfirmMenu when its host is a MultiblockDisplayBlockEntity. For such a host,
 * planJob always uses REPORT_MISSING_ITEMS instead of the strategy passed in. Before each
 * broadcastChanges or startJob, the display is asked whether the server player may confirm. Menus
 * with any other host keep their normal behaviour.
 */
package com.zendetor.mixin;

import appeng.api.networking.crafting.CalculationStrategy;
import appeng.menu.me.crafting.CraftConfirmMenu;

import com.zendetor.MultiblockDisplayBlockEntity;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = CraftConfirmMenu.class, remap = false)
abstract class EnergyHubCraftConfirmMixin {

  @ModifyVariable(method = "planJob", at = @At("HEAD"), argsOnly = true)
  private CalculationStrategy ae2mm$reportMissingMaterials(CalculationStrategy strategy) {
    CraftConfirmMenu menu = (CraftConfirmMenu) (Object) this;
    return menu.getHost() instanceof MultiblockDisplayBlockEntity
        ? CalculationStrategy.REPORT_MISSING_ITEMS
        : strategy;
  }

  @Inject(method = {"broadcastChanges", "startJob"}, at = @At("HEAD"), cancellable = true)
  private void ae2mm$validateConfirmationHost(CallbackInfo ci) {
    CraftConfirmMenu menu = (CraftConfirmMenu) (Object) this;
    if (menu.getHost() instanceof MultiblockDisplayBlockEntity display
        && menu.getPlayer() instanceof ServerPlayer player
        && !display.canConfirmEnergyOrder(player)) {
      // On a refusal, the menu is marked invalid and the original body is cancelled, so startJob
      // does not go ahead.
      menu.setValidMenu(false);
      ci.cancel();
    }
  }
}
