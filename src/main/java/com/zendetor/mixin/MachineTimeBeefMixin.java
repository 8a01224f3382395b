/*
 * Hooks an optional accelerator class that applies only when present, since the mixin is @Pseudo
 * and uses require = 0. At the head of isValidTarget, any target that
 * MachineTime.rejectsAcceleration refuses is reported invalid. In tickTarget, the ticker call is
 * intercepted and the 1 << exponent extra ticks are offered to MachineTime.request. When
 * MachineTime accepts them, the method returns before the direct tick, so the ticks are not
 * applied twice.
 */
package com.zendetor.mixin;

import com.zendetor.processing.MachineTime;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Skips machines that reject acceleration and hands accepted extra ticks to MachineTime. */
@Pseudo
@Mixin(targets = "com.sorrowmist.useless.content.items.BeefTimeAcceleration",
        remap = false)
abstract class MachineTimeBeefMixin {
    /**
     * Setting the return value ends the original check with false; otherwise the original
     * validation runs unchanged.
     */
    @Inject(method = "isValidTarget", at = @At("HEAD"), cancellable = true,
            require = 0)
    private static void ae2mm$protected(
            ServerLevel level,
            BlockState state,
            BlockEntity target,
            CallbackInfoReturnable<Boolean> cir) {
        if (MachineTime.rejectsAcceleration(target)) {
            cir.setReturnValue(false);
        }
    }

    @Inject(
            method = "tickTarget",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/level/block/entity/"
                            + "BlockEntityTicker;tick(Lnet/minecraft/world/level/"
                            + "Level;Lnet/minecraft/core/BlockPos;Lnet/minecraft/"
                            + "world/level/block/state/BlockState;Lnet/minecraft/"
                            + "world/level/block/entity/BlockEntity;)V"),
            cancellable = true, require = 0)
    private static void ae2mm$combine(
            ServerLevel level,
            BlockPos pos,
            BlockState state,
            BlockEntity target,
            int exponent,
            CallbackInfo ci) {
        // The exponent gives a power-of-two tick count: an exponent of 3 asks for 1 << 3 = 8
        // ticks.
        if (MachineTime.request(target, 1 << exponent)) {
            // Cancelling returns from tickTarget at the ticker call, so the machine is not ticked
            // for ticks MachineTime has taken.
            ci.cancel();
        }
    }
}
