/*
 * Runs each server-side player block break inside ProtectionService.breakingScope, passing the
 * player, the position and the stock destroyBlock as a callback.
 */
package com.zendetor.mixin;

import com.zendetor.protection.ProtectionService;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(ServerPlayerGameMode.class)
public abstract class ProtectionPlayerBreakMixin {
    @Shadow @Final protected ServerPlayer player;

    @WrapMethod(method = "destroyBlock")
    private boolean ae2mm$breakScope(BlockPos pos, Operation<Boolean> original) {
        // The result is whatever breakingScope returns, so breakingScope decides whether the stock
        // break runs at all.
        return ProtectionService.breakingScope(player, pos, () -> original.call(pos));
    }
}
