/*
 * Changes how a chaos crystal block responds to a player holding a pick that VirtueTools.isPick
 * accepts. While such a pick is held, breaking speed is fixed. Removal on player destruction
 * always runs inside DraconicVirtueTools.remove, which receives the original removal as a
 * callback. @Pseudo lets the mixin name a target class that may be absent at compile time.
 */
package com.zendetor.mixin;

import com.zendetor.integration.DraconicVirtueTools;
import com.zendetor.items.VirtueTools;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.brandon3055.draconicevolution.blocks.ChaosCrystal", remap = false)
public abstract class VirtueChaosCrystalMixin {

    @Inject(method = "getDestroyProgress", at = @At("HEAD"), cancellable = true)
    private void amm$twentyTicks(BlockState state, Player player, BlockGetter level,
                                 BlockPos pos, CallbackInfoReturnable<Float> returnValue) {
        // getDestroyProgress gives the fraction of the block broken per tick, so 0.05 finishes the
        // break in 1 / 0.05 = 20 ticks. For any other held item the callback is left uncancelled,
        // and the original computation runs.
        if (VirtueTools.isPick(player.getMainHandItem())) {
            returnValue.setReturnValue(0.05f);
        }
    }

    @WrapMethod(method = "onDestroyedByPlayer")
    private boolean amm$scopedRemoval(BlockState state, Level level, BlockPos pos,
                                      Player player, boolean willHarvest, FluidState fluid,
                                      Operation<Boolean> original) {
        // The original removal is passed as a supplier instead of being called here. This leaves
        // the timing of that call, and the boolean returned to the caller, to
        // DraconicVirtueTools.remove.
        return DraconicVirtueTools.remove(level, pos, player,
            () -> original.call(state, level, pos, player, willHarvest, fluid));
    }
}
