/*
 * Adds a bound equipment stack to the modular energy storage through the `EnergyState` interface;
 * the capability mixin fills it in. In `markDirty`, a zero energy write is dropped when the bound
 * stack has no energy component, so an absent component is not created just to hold zero.
 */
package com.zendetor.mixin;

import com.zendetor.integration.DraconicEquipmentState;
import com.brandon3055.draconicevolution.api.DataComponentAccessor;
import com.brandon3055.draconicevolution.init.ItemData;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.function.Supplier;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(targets = "com.brandon3055.draconicevolution.api.modules.lib.ModularOPStorage",
        remap = false)
public abstract class DraconicEquipmentEnergyMixin implements DraconicEquipmentState.EnergyState {
    /**
     * Null until bound. An unbound storage writes every value as usual.
     */
    @Unique private ItemStack amm$equipment;

    @Override public void amm$bindEquipment(ItemStack stack) { amm$equipment = stack; }

    /**
     * Skips writing a zero energy value when the bound stack has no energy component, so the
     * absent component stays absent.
     */
    @WrapOperation(method = "markDirty", at = @At(value = "INVOKE",
            target = "Lcom/brandon3055/draconicevolution/api/DataComponentAccessor$Setter;set(Ljava/util/function/Supplier;Ljava/lang/Object;)V"))
    private void amm$skipAbsentZeroEnergy(DataComponentAccessor.Setter setter,
            Supplier component, Object value, Operation<Void> original) {
        // All four conditions must hold. The component is compared by reference.
        // `Long.valueOf(0L).equals` matches only a `Long` zero, so a zero of another boxed type is
        // still written.
        if (amm$equipment != null && component == ItemData.MODULAR_ENERGY_CAPABILITY &&
                Long.valueOf(0L).equals(value) && !amm$equipment.has(ItemData.MODULAR_ENERGY_CAPABILITY)) return;
        original.call(setter, component, value);
    }
}
