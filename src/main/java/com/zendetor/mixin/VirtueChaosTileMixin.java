/*
 * Hooks the chaos crystal tile entity so that, when DraconicVirtueTools.bypass reports true for
 * this tile, a break attempt is allowed outright. It also makes detonation read the crystal as
 * defeated. Both hooks ask the same bypass question about the same tile.
 */
package com.zendetor.mixin;

import com.zendetor.integration.DraconicVirtueTools;
import com.brandon3055.brandonscore.lib.datamanager.ManagedBool;
import com.brandon3055.draconicevolution.blocks.tileentity.TileChaosCrystal;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.brandon3055.draconicevolution.blocks.tileentity.TileChaosCrystal", remap = false)
public abstract class VirtueChaosTileMixin {

    @Inject(method = "attemptingBreak", at = @At("HEAD"), cancellable = true)
    private void amm$allowThisRemoval(Player player, CallbackInfoReturnable<Boolean> returnValue) {
        // The cast through Object is how a mixin reaches its target type from this. Setting the
        // return value at HEAD cancels the rest of attemptingBreak.
        if (DraconicVirtueTools.bypass((TileChaosCrystal) (Object) this)) {
            returnValue.setReturnValue(true);
        }
    }

    @WrapOperation(method = "detonate",
            at = @At(value = "INVOKE",
                     target = "Lcom/brandon3055/brandonscore/lib/datamanager/ManagedBool;get()Z"))
    private boolean amm$doNotRestoreThisCrystal(ManagedBool defeated, Operation<Boolean> original) {
        // Only the ManagedBool get() call inside detonate is wrapped. Because of the
        // short-circuit, get() is not read at all when bypass is true, and detonate sees true
        // instead.
        return DraconicVirtueTools.bypass((TileChaosCrystal) (Object) this) || original.call(defeated);
    }
}
