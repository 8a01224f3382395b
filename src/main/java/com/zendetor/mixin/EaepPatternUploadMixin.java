/*
 * Lets EaepPatternHost supply the host locator that the pattern upload utility uses for a pattern
 * container. The hook runs before the original getHostLocator. If the locator it gets is not null,
 * that locator becomes the return value and the original body is skipped. A null locator lets the
 * original method run as usual.
 */
package com.zendetor.mixin;

import appeng.helpers.patternprovider.PatternContainer;

import com.zendetor.integration.EaepPatternHost;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.extendedae_plus.util.uploadPattern.ProviderUploadUtil", remap = false)
public abstract class EaepPatternUploadMixin {

  /**
   * require = 0 keeps loading going when this method signature is not found in the target.
   */
  @Inject(method = "getHostLocator(Lappeng/helpers/patternprovider/PatternContainer;)Lcom/extendedae_plus/util/uploadPattern/ProviderUploadUtil$HostLocator;",
      at = @At("HEAD"),
      cancellable = true,
      require = 0)
  private static void ae2mm$assemblyLocator(PatternContainer container,
      CallbackInfoReturnable<Object> callback) {
    Object locator = EaepPatternHost.locator(container);
    if (locator != null) {
      callback.setReturnValue(locator);
    }
  }
}
