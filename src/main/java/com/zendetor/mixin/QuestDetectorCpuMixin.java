/*
 * Reports each item insert into a crafting CPU's inventory to QuestDetectorSignals once the insert
 * has finished. The report carries the CPU's grid, the item key and that key's new total in the
 * inventory.
 */
package com.zendetor.mixin;

import appeng.api.config.Actionable;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.crafting.execution.CraftingCpuLogic;
import appeng.crafting.inv.ListCraftingInventory;
import appeng.me.cluster.implementations.CraftingCPUCluster;

import com.zendetor.quests.QuestDetectorSignals;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = CraftingCpuLogic.class, remap = false)
abstract class QuestDetectorCpuMixin {
    /**
     * The owning CPU cluster, used only to find the grid that the signal belongs to.
     */
    @Shadow @Final CraftingCPUCluster cluster;

    // The crafting input inventory owns fluids too. Exact item keys keep fluid taps silent.
    @WrapOperation(method = "insert", at = @At(value = "INVOKE",
            target = "Lappeng/crafting/inv/ListCraftingInventory;insert(Lappeng/api/stacks/AEKey;JLappeng/api/config/Actionable;)V"))
    private void ae2mm$intermediate(ListCraftingInventory inventory, AEKey key, long amount,
                                      Actionable mode, Operation<Void> original) {
        // The original insert runs first, so inventory.list.get(item) already includes the amount
        // just added.
        original.call(inventory, key, amount, mode);
        // Simulated inserts and zero amounts send nothing, so only real, non-empty changes are
        // reported.
        if (mode == Actionable.MODULATE && amount > 0 && key instanceof AEItemKey item) {
            QuestDetectorSignals.receivedByCpu(cluster.getGrid(), item, inventory.list.get(item));
        }
    }
}
