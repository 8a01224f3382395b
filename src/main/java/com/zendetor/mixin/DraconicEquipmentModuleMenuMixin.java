/*
 * Changes how the modular item menu settles its host identity while it is being constructed. The
 * duplicate-identity check only looks at stacks that already have a saved identity. On the server,
 * the identity that the host reports is passed to persistSelection. On the client, if the opened
 * stack has no saved identity, the menu records that stack's item. After each initializeContents
 * or setItem return, it takes on the identity that has since appeared on hostStack, and clears the
 * marker once one is found.
 */
package com.zendetor.mixin;

import com.zendetor.integration.DraconicEquipmentState;
import com.brandon3055.draconicevolution.api.capability.ModuleHost;
import com.brandon3055.draconicevolution.init.ItemData;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.brandon3055.draconicevolution.inventory.ModularItemMenu", remap = false)
public abstract class DraconicEquipmentModuleMenuMixin {

  @Shadow
  private Player player;

  @Shadow
  public ItemStack hostStack;

  @Shadow
  private UUID hostIdentity;

  /**
   * Item of the host stack whose synced identity the client is still waiting for. It is null when
   * nothing is pending.
   */
  @Unique
  private Item amm$awaitingIdentityFor;

  @WrapOperation(method = "<init>(ILnet/minecraft/world/entity/player/Inventory;Lcom/brandon3055/brandonscore/inventory/PlayerSlot;)V",
      at = @At(value = "INVOKE",
          target = "Lcom/brandon3055/draconicevolution/api/capability/IdentityProvider;"
              + "resolveDuplicateIdentities(Ljava/util/stream/Stream;"
              + "Lnet/minecraft/core/HolderLookup$Provider;)V"))
  private void amm$onlyCheckSavedIdentities(Stream<ItemStack> stacks,
      HolderLookup.Provider registries, Operation<Void> original) {
    // Stacks for which hasSavedIdentity is false are kept out of resolveDuplicateIdentities.
    original.call(stacks.filter(DraconicEquipmentState::hasSavedIdentity), registries);
  }

  @WrapOperation(method = "<init>(ILnet/minecraft/world/entity/player/Inventory;Lcom/brandon3055/brandonscore/inventory/PlayerSlot;)V",
      at = @At(value = "INVOKE",
          target = "Lcom/brandon3055/draconicevolution/api/capability/ModuleHost;getIdentity()Ljava/util/UUID;"))
  private UUID amm$activateModuleMenuSelection(ModuleHost host, Operation<UUID> original) {
    // The original getIdentity result is returned unchanged on both sides. Only the side effects
    // differ between client and server.
    UUID identity = original.call(host);
    if (!player.level().isClientSide) {
      DraconicEquipmentState.persistSelection(host, identity);
    } else if (!DraconicEquipmentState.hasSavedIdentity(hostStack)) {
      // The client waits for the server to sync the identity it saved.
      amm$awaitingIdentityFor = hostStack.getItem();
    }
    return identity;
  }

  @Inject(method = {"initializeContents", "setItem"}, at = @At("RETURN"))
  private void amm$useSyncedModuleIdentity(CallbackInfo ci) {
    // The item check means an identity is not taken from a different item that has since been put
    // into hostStack. On a mismatch or a missing identity, the marker stays set, and a later
    // initializeContents or setItem tries again.
    if (amm$awaitingIdentityFor != null && hostStack.is(amm$awaitingIdentityFor)) {
      UUID synced = hostStack.get(ItemData.PROVIDER_IDENTITY);
      if (synced != null) {
        hostIdentity = synced;
        amm$awaitingIdentityFor = null;
      }
    }
  }
}
