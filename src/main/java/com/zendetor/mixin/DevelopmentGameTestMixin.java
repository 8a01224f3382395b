/*
 * Cancels automatic game-test registration before it starts, when the
 * `ae2mm.skipAutomaticGameTests` system property is set outside production.
 */
package com.zendetor.mixin;

import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.neoforge.gametest.GameTestHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = GameTestHooks.class, remap = false)
public abstract class DevelopmentGameTestMixin {
    @Inject(method = "registerGametests", at = @At("HEAD"), cancellable = true)
    private static void amm$skipAutomaticGameTests(CallbackInfo ci) {
        // `Boolean.getBoolean` is true only when the JVM property equals "true", ignoring case.
        // The production check means the property has no effect in production.
        if (Boolean.getBoolean("ae2mm.skipAutomaticGameTests")
                && !FMLLoader.isProduction()) ci.cancel();
    }
}
