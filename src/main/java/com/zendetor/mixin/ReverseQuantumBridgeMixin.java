/*
 * Adds a periodic structure recheck to quantum bridge server ticks for clusters of type
 * ReverseQuantumCluster, by re-running the neighbour update on the cluster's center block.
 */
package com.zendetor.mixin;

import appeng.blockentity.qnb.QuantumBridgeBlockEntity;
import appeng.me.cluster.implementations.QuantumCluster;

import com.zendetor.quantum.ReverseQuantumCluster;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = QuantumBridgeBlockEntity.class, remap = false)
public abstract class ReverseQuantumBridgeMixin {
    @Shadow public abstract QuantumCluster getCluster();

    // Every 160 ticks the center of a reverse cluster re-runs its neighbour update so the structure is checked again.
    @Inject(method = "serverTick", at = @At("TAIL"))
    private void amm$recheckReversed(CallbackInfo ci) {
        var part = (QuantumBridgeBlockEntity) (Object) this;
        // Only the center block acts, so each cluster is rechecked once per period rather than
        // once per member, and a ServerLevel is needed to read game time.
        if (getCluster() instanceof ReverseQuantumCluster reverse && reverse.getCenter() == part
                && part.getLevel() instanceof ServerLevel level
                && Math.floorMod(level.getGameTime(), 160) == 0) {
            part.neighborUpdate(part.getBlockPos());
        }
    }
}
