/*
 * After AE2's UpgradesPanel counts its upgrade slots, adds one for each active MultiplicationSlot
 * in the panel's slot list, so the reported count includes those slots.
 */
package com.zendetor.mixin;

import appeng.client.gui.widgets.UpgradesPanel;

import com.zendetor.production.MultiplicationSlot;

import java.util.List;

import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = UpgradesPanel.class, remap = false)
public abstract class MultiplicationUpgradePanelCountMixin {

    @Shadow @Final private List<Slot> slots;

    @Inject(method = "getUpgradeSlotCount", at = @At("RETURN"), cancellable = true)
    private void amm$countDedicatedSlot(CallbackInfoReturnable<Integer> cir) {
        // For example, if AE2 returns 3 and the list holds one active multiplication slot, 4 is
        // returned; inactive multiplication slots add nothing.
        int count = cir.getReturnValue();
        for (Slot slot : this.slots) {
            if (slot instanceof MultiplicationSlot && slot.isActive()) {
                count++;
            }
        }
        cir.setReturnValue(count);
    }
}
