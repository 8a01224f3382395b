/*
 * Wraps each IGridTickable.tickingRequest call made by AE2's
 * TickManagerService.unsafeTickingRequest. A block entity that implements MachineTime.Target has
 * its real tick handed to MachineTime.scheduled as a deferred supplier, together with
 * TickRateModulation.SAME, and MachineTime decides when that tick runs. All other tickables are
 * called directly.
 */
package com.zendetor.mixin;

import appeng.api.networking.IGridNode;
import appeng.api.networking.ticking.IGridTickable;
import appeng.api.networking.ticking.TickRateModulation;
import appeng.me.service.TickManagerService;

import com.zendetor.processing.MachineTime;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Lets MachineTime schedule the grid ticks of machine time targets. */
@Mixin(value = TickManagerService.class, remap = false)
abstract class MachineTimeGridMixin {
    @WrapOperation(
            method = "unsafeTickingRequest",
            at = @At(
                    value = "INVOKE",
                    target = "Lappeng/api/networking/ticking/IGridTickable;tickingRequest(Lappeng/api/networking/IGridNode;I)Lappeng/api/networking/ticking/TickRateModulation;"))
    private TickRateModulation ae2mm$scheduled(
            IGridTickable tickable,
            IGridNode node,
            int elapsed,
            Operation<TickRateModulation> original) {
        // Both checks are needed: scheduled takes a BlockEntity, and only Target implementations
        // are scheduled.
        if (tickable instanceof BlockEntity entity
                && entity instanceof MachineTime.Target) {
            // The lambda captures the original arguments, so MachineTime can run the real tick
            // later, or not at all; SAME is handed over alongside it.
            return MachineTime.scheduled(entity, TickRateModulation.SAME,
                    () -> original.call(tickable, node, elapsed));
        }
        return original.call(tickable, node, elapsed);
    }
}
