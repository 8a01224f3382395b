/*
 * Swaps in special slots on the inscriber menu when its host is a ParallelInscriberBlockEntity.
 * The output slot that the constructor creates becomes an InscriberOutputSlot. After construction,
 * a MultiplicationSlot is appended when MultiplicationUpgrade.enabled() holds. Menus for any other
 * inscriber keep the stock output slot and get no extra slot.
 */
package com.zendetor.mixin;

import appeng.api.inventories.InternalInventory;
import appeng.blockentity.misc.InscriberBlockEntity;
import appeng.client.gui.Icon;
import appeng.menu.implementations.InscriberMenu;
import appeng.menu.slot.OutputSlot;

import com.zendetor.ParallelInscriberBlockEntity;
import com.zendetor.inscriber.InscriberOutputSlot;
import com.zendetor.production.MultiplicationSlot;
import com.zendetor.production.MultiplicationUpgrade;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.world.entity.player.Inventory;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = InscriberMenu.class, remap = false)
public abstract class ParallelInscriberMenuMixin {
    /**
     * require and allow both set to 1 make mixin loading fail unless the constructor builds
     * exactly one OutputSlot of this signature, so the wrap cannot silently miss or also catch a
     * second slot.
     */
    @WrapOperation(method = "<init>", require = 1, allow = 1, at = @At(value = "NEW",
            target = "(Lappeng/api/inventories/InternalInventory;ILappeng/client/gui/Icon;)Lappeng/menu/slot/OutputSlot;"))
    private OutputSlot amm$bulkOutputSlot(InternalInventory inventory, int slot, Icon icon,
                                             Operation<OutputSlot> original) {
        // Other hosts go through original.call, so any other wrapper of the same allocation still
        // runs for them.
        return ((InscriberMenu) (Object) this).getHost() instanceof ParallelInscriberBlockEntity
                ? new InscriberOutputSlot(inventory, slot, icon)
                : original.call(inventory, slot, icon);
    }

    /**
     * Runs at RETURN, so the extra slot is added after every stock slot and their indices stay as
     * they were.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void amm$dedicatedSlot(int id, Inventory inventory, InscriberBlockEntity host, CallbackInfo ci) {
        // The slot is registered through the MultiplicationMenuAccess invoker, and only when both
        // the host type and the enabled check pass.
        if (host instanceof ParallelInscriberBlockEntity && MultiplicationUpgrade.enabled()) {
            ((MultiplicationMenuAccess) this).amm$addSlot(new MultiplicationSlot(host, 180, 77, () -> true));
        }
    }
}
