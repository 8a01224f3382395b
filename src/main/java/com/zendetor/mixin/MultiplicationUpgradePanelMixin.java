/*
 * While an AE2 UpgradeableScreen is being constructed, wraps its call to UpgradeableMenu.getSlots
 * so the returned list also holds the menu's first MultiplicationSlot. With require = 1 and allow
 * = 1, the mixin applies only when exactly one such call is matched. The semantic is not checked,
 * so whichever list that call requests gets the extra slot.
 */
package com.zendetor.mixin;

import appeng.client.gui.implementations.UpgradeableScreen;
import appeng.menu.SlotSemantic;
import appeng.menu.implementations.UpgradeableMenu;

import com.zendetor.production.MultiplicationSlot;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = UpgradeableScreen.class, remap = false)
public abstract class MultiplicationUpgradePanelMixin {

    @WrapOperation(method = "<init>",
            at = @At(value = "INVOKE",
                    target = "Lappeng/menu/implementations/UpgradeableMenu;getSlots(Lappeng/menu/SlotSemantic;)Ljava/util/List;"),
            require = 1, allow = 1)
    private List<Slot> amm$includeDedicatedSlot(UpgradeableMenu<?> menu, SlotSemantic semantic,
                                                 Operation<List<Slot>> original) {
        // A new list is built, so the list from the menu is not altered. Only the first
        // multiplication slot found is appended, and the original list comes back unchanged when
        // there is none.
        List<Slot> slots = original.call(menu, semantic);
        for (Slot slot : menu.slots) {
            if (slot instanceof MultiplicationSlot) {
                ArrayList<Slot> extended = new ArrayList<>(slots);
                extended.add(slot);
                return extended;
            }
        }
        return slots;
    }
}
