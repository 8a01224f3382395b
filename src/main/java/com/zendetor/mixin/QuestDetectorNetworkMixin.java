/*
 * Reports network storage traffic to QuestDetectorSignals. Finished item inserts and extractions
 * both go to receivedInStorage with the amount actually moved, and every mount triggers
 * mountsChanged. All three hooks run at RETURN, after the stock method has completed.
 */
package com.zendetor.mixin;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.storage.MEStorage;
import appeng.me.storage.NetworkStorage;

import com.zendetor.quests.QuestDetectorSignals;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = NetworkStorage.class, remap = false)
abstract class QuestDetectorNetworkMixin {
    @Inject(method = "insert", at = @At("RETURN"))
    private void ae2mm$received(AEKey key, long requested, Actionable mode, IActionSource source,
                                 CallbackInfoReturnable<Long> cir) {
        // getReturnValueJ reads the long result, which is the amount actually inserted and can be
        // less than requested. Simulations, zero results and non-item keys send nothing.
        if (mode == Actionable.MODULATE && cir.getReturnValueJ() > 0 && key instanceof AEItemKey item) {
            QuestDetectorSignals.receivedInStorage((MEStorage) this, item, cir.getReturnValueJ());
        }
    }

    /**
     * Extractions call the same receivedInStorage as inserts, passing the amount actually
     * extracted under the same filters.
     */
    @Inject(method = "extract", at = @At("RETURN"))
    private void ae2mm$seenOnExtraction(AEKey key, long requested, Actionable mode, IActionSource source,
                                         CallbackInfoReturnable<Long> cir) {
        if (mode == Actionable.MODULATE && cir.getReturnValueJ() > 0 && key instanceof AEItemKey item) {
            QuestDetectorSignals.receivedInStorage((MEStorage) this, item, cir.getReturnValueJ());
        }
    }

    /**
     * Fires after every mount, whatever the priority or storage, and passes only this network
     * storage.
     */
    @Inject(method = "mount", at = @At("RETURN"))
    private void ae2mm$mounted(int priority, MEStorage storage, CallbackInfo ci) {
        QuestDetectorSignals.mountsChanged((MEStorage) this);
    }
}
