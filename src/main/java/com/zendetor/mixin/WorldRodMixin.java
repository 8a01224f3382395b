/*
 * When a vanilla lightning rod is struck, this triggers the WorldInteractionBlockEntity directly
 * beneath it, on the server only. The rod must face up, and the machine's ROD block-state property
 * must be true. Injecting at TAIL lets vanilla strike handling finish first.
 */
package com.zendetor.mixin;

import com.zendetor.WorldInteractionBlock;
import com.zendetor.WorldInteractionBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LightningRodBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LightningRodBlock.class)
abstract class WorldRodMixin {

    @Inject(method = "onLightningStrike", at = @At("TAIL"))
    private void ae2mm$strike(BlockState state, Level level, BlockPos rod, CallbackInfo ci) {
        // The conditions short-circuit in order, so the machine's ROD property is read only after
        // the block entity below is known to be a WorldInteractionBlockEntity.
        if (!level.isClientSide
                && state.getValue(LightningRodBlock.FACING) == Direction.UP
                && level.getBlockEntity(rod.below())
                        instanceof WorldInteractionBlockEntity machine
                && machine.getBlockState().getValue(WorldInteractionBlock.ROD)) {
            machine.onRodStrike();
        }
    }
}
