/*
 * Adds to ModuleHostImpl a reference to the item stack the host belongs to, and adjusts the host's
 * shadowed isDirty flag when a stack is bound, when the identity is regenerated and when modules
 * are transferred in. amm$bindEquipment has to run before the other hooks can do anything, because
 * each of them does nothing while no stack is bound. When the bound stack has no PROVIDER_IDENTITY
 * component yet, amm$persistSelection writes the given identity onto it.
 */
package com.zendetor.mixin;

import com.zendetor.integration.DraconicEquipmentState;
import com.brandon3055.draconicevolution.api.modules.lib.ModuleEntity;
import com.brandon3055.draconicevolution.api.modules.lib.ModuleHostImpl;
import com.brandon3055.draconicevolution.init.ItemData;

import java.util.List;
import java.util.UUID;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.brandon3055.draconicevolution.api.modules.lib.ModuleHostImpl", remap = false)
public abstract class DraconicEquipmentHostMixin implements DraconicEquipmentState.HostState {

  @Shadow
  private boolean isDirty;

  @Unique
  private ItemStack amm$equipment;

  @Shadow
  public abstract List<ModuleEntity<?>> getModuleEntities();

  @Override
  public void amm$bindEquipment(ItemStack stack) {
    amm$equipment = stack;
    // A fresh host with nothing stored yet should not write data onto the stack.
    if (!DraconicEquipmentState.hasHostData(stack) && getModuleEntities().isEmpty()) {
      // The flag is cleared only when both conditions hold. In every other case it keeps the value
      // it had before binding.
      isDirty = false;
    }
  }

  @Override
  public void amm$persistSelection(UUID identity) {
    // An identity already on the stack is never replaced. Nothing is written when no stack has
    // been bound.
    if (amm$equipment != null && !amm$equipment.has(ItemData.PROVIDER_IDENTITY)) {
      amm$equipment.set(ItemData.PROVIDER_IDENTITY, identity);
    }
  }

  @Inject(method = "regenIdentity", at = @At("TAIL"))
  private void amm$saveExplicitIdentityChange(CallbackInfo ci) {
    if (amm$equipment != null) {
      // Sets the flag after regenIdentity has completed. This undoes a clear that
      // amm$bindEquipment may have made.
      isDirty = true;
    }
  }

  @Inject(method = "transferModules", at = @At("TAIL"))
  private void amm$saveInheritedModules(ModuleHostImpl source, CallbackInfo ci) {
    // A transfer that leaves this host with no modules leaves the flag as it was.
    if (amm$equipment != null && !getModuleEntities().isEmpty()) {
      isDirty = true;
    }
  }
}
