/*
 * After vanilla lightning powers a rod, this lets a WorldInteractionBlockEntity near the strike
 * react too. Strike positions that WorldInteractionBlock.attached accepts are skipped. Otherwise
 * the rod chosen by WorldInteractionBlock.nearestRod is used, and the machine directly beneath
 * that rod gets onRodStrike.
 */
package com.zendetor.mixin;

import com.zendetor.WorldInteractionBlock;
import com.zendetor.WorldInteractionBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LightningBolt;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LightningBolt.class)
abstract class WorldNearbyLightningMixin {

    /**
     * Shadowed vanilla flag; visual-only bolts are skipped below.
     */
    @Shadow
    private boolean visualOnly;

    /**
     * Never executed; the mixin links this stub to the bolt's own getStrikePosition.
     */
    @Shadow
    private BlockPos getStrikePosition() {
        throw new AssertionError();
    }

    @Inject(method = "powerLightningRod", at = @At("TAIL"))
    private void ae2mm$nearbyRod(CallbackInfo ci) {
        var strike = (LightningBolt) (Object) this;
        // The pattern match limits this to the server and also supplies the ServerLevel that
        // attached and nearestRod take.
        if (!this.visualOnly && strike.level() instanceof ServerLevel level) {
            BlockPos pos = this.getStrikePosition();
            if (WorldInteractionBlock.attached(level, pos)) {
                return;
            }

            var rod = WorldInteractionBlock.nearestRod(level, pos, strike.position());
            // A null rod, or any block other than a machine under the rod, ends the hook without
            // effect.
            if (rod != null && level.getBlockEntity(rod.below())
                    instanceof WorldInteractionBlockEntity machine) {
                machine.onRodStrike();
            }
        }
    }
}
