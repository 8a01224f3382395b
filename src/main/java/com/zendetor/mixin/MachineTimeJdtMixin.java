/*
 * Hooks an optional tick-accelerator utility class that applies only when present.
 * isValidTickAccelBlock returns false for block entities that MachineTime.rejectsAcceleration
 * refuses. Inside doExtraTicks, the extra tick count is offered to MachineTime.request at the
 * ticker call. If MachineTime accepts it, the method returns before ticking, so the machine is not
 * advanced twice.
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

/** Keeps accelerators off protected machines and hands accepted extra ticks to MachineTime. */
@Pseudo
@Mixin(targets = "com.direwolf20.justdirethings.util.MiscTools",
        remap = false)
abstract class MachineTimeJdtMixin {
    /**
     * A rejected target returns false before any of the original logic runs; other targets are
     * checked as usual.
     */
    @Inject(method = "isValidTickAccelBlock", at = @At("HEAD"),
            cancellable = true, require = 0)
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
            method = "doExtraTicks",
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
            double extra,
            CallbackInfo ci) {
        // doExtraTicks has only the position, so the block entity is looked up from it. The
        // fractional count is rounded up, so 2.3 becomes 3 and any partial tick counts as a whole
        // one.
        if (MachineTime.request(level.getBlockEntity(pos),
                (int) Math.ceil(extra))) {
            // Returning here skips the ticker call for ticks that MachineTime has accepted.
            ci.cancel();
        }
    }
}
