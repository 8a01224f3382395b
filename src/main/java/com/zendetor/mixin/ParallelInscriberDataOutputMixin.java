/*
 * Hooks an optional multiplication card output class that applies only when present. When its
 * restoreExternalOutput targets an inscriber side inventory, the stack is inserted straight into
 * that inventory's slot, honouring simulate. What the inventory returns is passed back instead of
 * running the original logic.
 */
package com.zendetor.mixin;

import appeng.api.inventories.InternalInventory;

import com.zendetor.inscriber.InscriberSideInventory;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Inserts Data Energistics' restored output straight into inscriber side inventories. */
@Pseudo
@Mixin(targets =
        "com.fish_dan_.data_energistics.common.upgrade.production"
        + ".MultiplicationCardOutput", remap = false)
public abstract class ParallelInscriberDataOutputMixin {
    @Inject(method = "restoreExternalOutput", at = @At("HEAD"),
            cancellable = true, require = 0)
    private static void amm$restoreBulkOutput(
            InternalInventory inventory,
            int slot,
            ItemStack stack,
            boolean simulate,
            CallbackInfoReturnable<ItemStack> cir) {
        // Any other inventory falls through to the original method; the stack insertItem returns
        // is the part that could not be inserted.
        if (inventory instanceof InscriberSideInventory bulk) {
            cir.setReturnValue(bulk.insertItem(slot, stack, simulate));
        }
    }
}
