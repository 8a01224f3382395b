/*
 * Keeps attribute data off equipment stacks that `DraconicEquipmentState` reports as blank. The
 * tick handler's component write is skipped for those stacks. When reading default attributes, a
 * stack with no stored value gets `blankAttributes(stack)` instead. The two hooks work as a pair:
 * because the write was skipped, the later read finds nothing and takes the fallback.
 */
package com.zendetor.mixin;

import com.zendetor.integration.DraconicEquipmentState;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.function.Supplier;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(targets = "com.brandon3055.draconicevolution.items.equipment.IModularTieredItem", remap = false)
public interface DraconicEquipmentAttributesMixin {
    /**
     * Skips storing attribute data on blank equipment during ticks.
     */
    @WrapOperation(method = "handleTick", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/item/ItemStack;set(Ljava/util/function/Supplier;Ljava/lang/Object;)Ljava/lang/Object;"))
    private Object amm$keepBlankAttributesOutOfStack(ItemStack stack, Supplier<?> component,
            Object data, Operation<Object> original) {
        // For blank stacks, null is returned in place of the value `set` would have returned, and
        // nothing is stored.
        return DraconicEquipmentState.isBlank(stack) ? null :
                original.call(stack, component, data);
    }

    /** Falls back to blank-equipment attributes when the stack holds none. */
    @WrapOperation(method = "getDefaultAttributeModifiers", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/item/ItemStack;get(Ljava/util/function/Supplier;)Ljava/lang/Object;"))
    private Object amm$readBlankAttributes(ItemStack stack, Supplier<?> component,
            Operation<Object> original) {
        Object data = original.call(stack, component);
        // The fallback applies to any stack without the component, not only blank ones.
        return data == null ? DraconicEquipmentState.blankAttributes(stack) : data;
    }
}
