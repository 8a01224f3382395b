/*
 * Routes the event-bus registration that QuantumCluster does in setCenter, and the unregistration
 * it does in destroy, through ReverseQuantumCluster's own methods when the handler is a
 * ReverseQuantumCluster. Any other handler reaches the original bus call unchanged. The two
 * wrappers mirror each other, so a cluster routed through registerUnload on setCenter is also
 * routed through unregisterUnload on destroy.
 */
package com.zendetor.mixin;

import appeng.me.cluster.implementations.QuantumCluster;

import com.zendetor.quantum.ReverseQuantumCluster;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.neoforged.bus.api.IEventBus;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = QuantumCluster.class, remap = false)
public abstract class ReverseQuantumClusterLifecycleMixin {

    @WrapOperation(method = "setCenter",
            at = @At(value = "INVOKE", target = "Lnet/neoforged/bus/api/IEventBus;register(Ljava/lang/Object;)V"))
    private void amm$registerUnload(IEventBus bus, Object handler, Operation<Void> original) {
        // Skipping original.call here means the bus never receives this handler directly, and
        // registerUnload takes over.
        if (handler instanceof ReverseQuantumCluster reverse) {
            reverse.registerUnload(bus);
        } else {
            original.call(bus, handler);
        }
    }

    @WrapOperation(method = "destroy",
            at = @At(value = "INVOKE", target = "Lnet/neoforged/bus/api/IEventBus;unregister(Ljava/lang/Object;)V"))
    private void amm$unregisterUnload(IEventBus bus, Object handler, Operation<Void> original) {
        // Same type test as in setCenter, so unregistration takes the same path that registration
        // did.
        if (handler instanceof ReverseQuantumCluster reverse) {
            reverse.unregisterUnload(bus);
        } else {
            original.call(bus, handler);
        }
    }
}
