/*
 * Hooks an optional AE2 integration of a time accelerator that applies only when present.
 * hasTickable reports false for a loaded position whose block entity MachineTime refuses. In
 * accelerate, at the tickingRequest call, a parallel inscriber's extra ticks go to
 * MachineTime.request. When MachineTime accepts them, a Result built here is returned instead of
 * letting the integration tick the node.
 */
package com.zendetor.mixin;

import com.zendetor.ParallelInscriberBlockEntity;
import com.zendetor.processing.MachineTime;
import com.jdte.common.integrations.ae2.ExtendedTimeAcceleratorAE2Integration;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Applies the same handling to the Extended Time Accelerator's AE2 integration. */
@Pseudo
@Mixin(targets =
        "com.jdte.common.integrations.ae2.ExtendedTimeAcceleratorAE2Integration",
        remap = false)
abstract class MachineTimeJdteGridMixin {
    @Inject(method = "hasTickable", at = @At("HEAD"),
            cancellable = true, require = 0)
    private static void ae2mm$protected(
            ServerLevel level,
            BlockPos pos,
            CallbackInfoReturnable<Boolean> cir) {
        // hasChunkAt is checked first, so no block entity is looked up in an unloaded chunk; for
        // such positions the original check decides.
        if (level.hasChunkAt(pos) && MachineTime.rejectsAcceleration(
                level.getBlockEntity(pos))) {
            cir.setReturnValue(false);
        }
    }

    @Inject(
            method = "accelerate",
            at = @At(
                    value = "INVOKE",
                    target = "Lappeng/api/networking/ticking/IGridTickable;tickingRequest(Lappeng/api/networking/IGridNode;I)Lappeng/api/networking/ticking/TickRateModulation;"),
            cancellable = true, require = 0)
    private static void ae2mm$combine(
            ServerLevel level,
            BlockPos pos,
            int extra,
            CallbackInfoReturnable<ExtendedTimeAcceleratorAE2Integration.Result>
                    cir) {
        // Only parallel inscribers are redirected here, unlike the other accelerator hooks, which
        // pass any block entity to MachineTime.request.
        if (level.getBlockEntity(pos) instanceof ParallelInscriberBlockEntity
                machine
                && MachineTime.request(machine, extra)) {
            // The Result reports all extra ticks, with true as its second value and the negation
            // of acceptsMachineTime() as its third.
            cir.setReturnValue(new ExtendedTimeAcceleratorAE2Integration.Result(
                    extra, true, !machine.acceptsMachineTime()));
        }
    }
}
