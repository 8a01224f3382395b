/*
 * Makes the quantum cluster calculator accept any region that ReverseQuantumCluster.matches
 * recognises. For such a region, verification succeeds at once and cluster creation returns a
 * ReverseQuantumCluster instead of a stock one. Regions that do not match fall through to the
 * stock logic.
 */
package com.zendetor.mixin;

import appeng.me.cluster.implementations.QuantumCalculator;
import appeng.me.cluster.implementations.QuantumCluster;

import com.zendetor.quantum.ReverseQuantumCluster;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = QuantumCalculator.class, remap = false)
public abstract class ReverseQuantumCalculatorMixin {
    @Inject(method = "verifyInternalStructure", at = @At("HEAD"), cancellable = true)
    private void amm$verifyReversed(ServerLevel level, BlockPos min, BlockPos max, CallbackInfoReturnable<Boolean> cir) {
        // Setting the return value at HEAD skips the stock structure check entirely for a matching
        // region.
        if (ReverseQuantumCluster.matches(level, min, max)) cir.setReturnValue(true);
    }

    /**
     * The full descriptor picks the three-argument createCluster overload. matches is called again
     * here with the same level and bounds rather than reusing the result from verification.
     */
    @Inject(method = "createCluster(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/core/BlockPos;Lnet/minecraft/core/BlockPos;)Lappeng/me/cluster/implementations/QuantumCluster;",
            at = @At("HEAD"), cancellable = true)
    private void amm$createReversed(ServerLevel level, BlockPos min, BlockPos max, CallbackInfoReturnable<QuantumCluster> cir) {
        if (ReverseQuantumCluster.matches(level, min, max)) {
            cir.setReturnValue(new ReverseQuantumCluster(min, max));
        }
    }
}
