/*
 * Runs at the start of `PatternContainerGroup.fromMachine`. If the block entity at the position is
 * an adaptive compact factory with an installed machine group, that group is returned in place of
 * the normal lookup.
 */
package com.zendetor.mixin;

import appeng.api.implementations.blockentities.PatternContainerGroup;

import com.zendetor.AdaptiveCompactFactoryBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = PatternContainerGroup.class, remap = false)
public abstract class AdaptivePatternGroupMixin {
    @Inject(method = "fromMachine", at = @At("HEAD"), cancellable = true)
    private static void ae2mm$useInstalledMachine(
            Level level, BlockPos pos, Direction side,
            CallbackInfoReturnable<PatternContainerGroup> callback) {
        if (level.getBlockEntity(pos)
                instanceof AdaptiveCompactFactoryBlockEntity factory) {
            PatternContainerGroup group = factory.installedMachineGroup();
            // A null group lets the original lookup run.
            if (group != null) callback.setReturnValue(group);
        }
    }
}
