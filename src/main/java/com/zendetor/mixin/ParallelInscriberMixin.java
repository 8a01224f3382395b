/*
 * Patches the inscriber block entity so a ParallelInscriberBlockEntity can run batches. Every
 * energy draw in the tick lambda is rescaled by recipeEnergyScale(), and pushOutResult is repeated
 * while it makes progress. The two-slot inventory from the constructor becomes an
 * InscriberSideInventory sized by outputCapacity. Finished results are inserted through
 * InscriberBatch, taking the multiplication path when MultiplicationUpgrade.active holds. Each
 * hook checks the instance type first and otherwise defers to the stock call, so plain inscribers
 * are unchanged.
 */
package com.zendetor.mixin;

import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;
import appeng.api.inventories.InternalInventory;
import appeng.api.networking.energy.IEnergyService;
import appeng.api.networking.energy.IEnergySource;
import appeng.blockentity.misc.InscriberBlockEntity;
import appeng.util.inv.AppEngInternalInventory;
import appeng.util.inv.InternalInventoryHost;
import appeng.util.inv.filter.IAEItemFilter;

import com.zendetor.ParallelInscriberBlockEntity;
import com.zendetor.inscriber.InscriberBatch;
import com.zendetor.inscriber.InscriberSideInventory;
import com.zendetor.production.MultiplicationUpgrade;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.function.DoubleUnaryOperator;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = InscriberBlockEntity.class, remap = false)
public abstract class ParallelInscriberMixin {
    /**
     * The three energy wraps target the same lambda with different receivers: the block itself,
     * the grid energy service and a generic energy source. All of them go through amm$priced, so
     * every draw is scaled alike.
     */
    @WrapOperation(method = "lambda$tickingRequest$1", at = @At(value = "INVOKE",
            target = "Lappeng/blockentity/misc/InscriberBlockEntity;extractAEPower(DLappeng/api/config/Actionable;Lappeng/api/config/PowerMultiplier;)D"))
    private double amm$internalFee(InscriberBlockEntity host, double amount, Actionable mode, PowerMultiplier multiplier,
                                   Operation<Double> original) {
        return amm$priced(amount, scaled -> original.call(host, scaled, mode, multiplier));
    }

    @WrapOperation(method = "lambda$tickingRequest$1", at = @At(value = "INVOKE",
            target = "Lappeng/api/networking/energy/IEnergyService;extractAEPower(DLappeng/api/config/Actionable;Lappeng/api/config/PowerMultiplier;)D"))
    private double amm$simulateFee(IEnergyService host, double amount, Actionable mode, PowerMultiplier multiplier,
                                   Operation<Double> original) {
        return amm$priced(amount, scaled -> original.call(host, scaled, mode, multiplier));
    }

    @WrapOperation(method = "lambda$tickingRequest$1", at = @At(value = "INVOKE",
            target = "Lappeng/api/networking/energy/IEnergySource;extractAEPower(DLappeng/api/config/Actionable;Lappeng/api/config/PowerMultiplier;)D"))
    private double amm$chargeFee(IEnergySource host, double amount, Actionable mode, PowerMultiplier multiplier,
                                 Operation<Double> original) {
        return amm$priced(amount, scaled -> original.call(host, scaled, mode, multiplier));
    }

    @Unique
    private double amm$priced(double amount, DoubleUnaryOperator payment) {
        var scale = (Object) this instanceof ParallelInscriberBlockEntity machine ? machine.recipeEnergyScale() : 1D;
        // A scale of 0 returns the full amount without calling payment at all, which also avoids
        // dividing by zero.
        return scale == 0D ? amount : payment.applyAsDouble(amount * scale) / scale;
    }

    @WrapMethod(method = "pushOutResult")
    private boolean amm$exportEntireOutput(Operation<Boolean> original) {
        if ((Object) this instanceof ParallelInscriberBlockEntity machine) {
            var inventory = machine.getInternalInventory();
            int before = inventory.getStackInSlot(3).getCount();
            boolean changed = false;
            while (before > 0 && original.call()) {
                changed = true;
                int after = inventory.getStackInSlot(3).getCount();
                // A call that reports success but leaves the count equal or larger ends the loop,
                // which would otherwise never stop.
                if (after >= before) {
                    break;
                }
                before = after;
            }
            return changed;
        }
        return original.call();
    }

    /**
     * require and allow set to 3 pin the constructor to exactly three allocations of this shape.
     * For parallel machines only the one with size 2 is replaced, and it receives
     * machine::outputCapacity instead of a fixed limit.
     */
    @WrapOperation(method = "<init>", require = 3, allow = 3, at = @At(value = "NEW",
            target = "(Lappeng/util/inv/InternalInventoryHost;IILappeng/util/inv/filter/IAEItemFilter;)Lappeng/util/inv/AppEngInternalInventory;"))
    private AppEngInternalInventory amm$bulkOutput(InternalInventoryHost host, int size, int limit,
                                                   IAEItemFilter filter, Operation<AppEngInternalInventory> original) {
        if ((Object) host instanceof ParallelInscriberBlockEntity machine && size == 2) {
            return new InscriberSideInventory(host, size, limit, filter, machine::outputCapacity);
        }
        return original.call(host, size, limit, filter);
    }

    /**
     * ordinal 0 selects the first insertItem in tickingRequest. Only real inserts are redirected
     * here, while simulated calls fall through, where amm$dedicatedPreflight may handle them.
     */
    @WrapOperation(method = "tickingRequest", require = 1, allow = 1, at = @At(value = "INVOKE", ordinal = 0,
            target = "Lappeng/util/inv/AppEngInternalInventory;insertItem(ILnet/minecraft/world/item/ItemStack;Z)Lnet/minecraft/world/item/ItemStack;"))
    private ItemStack amm$completeBatch(AppEngInternalInventory output, int slot, ItemStack result, boolean simulate,
                                        Operation<ItemStack> original) {
        if ((Object) this instanceof ParallelInscriberBlockEntity machine && !simulate) {
            // With the upgrade active, the whole result goes to insertMultiplied and the stock
            // insert is never called. Otherwise InscriberBatch.insert gets parallelLimit and a
            // callback that performs the real insert, always with simulate false.
            if (MultiplicationUpgrade.active(machine)) {
                return InscriberBatch.insertMultiplied(machine, machine.getTask(), result, false);
            }
            return InscriberBatch.insert(machine.getInternalInventory(), machine.getTask(), result, machine.parallelLimit(),
                    stack -> original.call(output, slot, stack, false));
        }
        return original.call(output, slot, result, simulate);
    }

    /**
     * Wraps every insertItem in hasCraftWork and tickingRequest, but acts only on simulated calls
     * for machines with an active multiplication upgrade. The space check then uses the same
     * multiplied path that amm$completeBatch later commits.
     */
    @WrapOperation(method = {"hasCraftWork", "tickingRequest"}, at = @At(value = "INVOKE",
            target = "Lappeng/util/inv/AppEngInternalInventory;insertItem(ILnet/minecraft/world/item/ItemStack;Z)Lnet/minecraft/world/item/ItemStack;"))
    private ItemStack amm$dedicatedPreflight(AppEngInternalInventory output, int slot, ItemStack result,
                                             boolean simulate, Operation<ItemStack> original) {
        if (simulate && (Object) this instanceof ParallelInscriberBlockEntity machine
                && MultiplicationUpgrade.active(machine)) {
            return InscriberBatch.insertMultiplied(machine, machine.getTask(), result, true);
        }
        return original.call(output, slot, result, simulate);
    }
}
