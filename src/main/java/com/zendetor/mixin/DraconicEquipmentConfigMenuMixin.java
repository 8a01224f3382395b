/*
 * Adjusts three steps of the configurable item menu. In the constructor, duplicate identity
 * resolution only sees stacks that already have a saved identity. Also in the constructor, the
 * initially selected stack is passed through `activateSelection`. In `clicked`, the identity read
 * from the clicked provider is persisted. The activation and persistence steps act only on the
 * server. On the client, the selection and click paths behave as before.
 */
package com.zendetor.mixin;

import com.zendetor.integration.DraconicEquipmentState;
import com.brandon3055.brandonscore.inventory.PlayerSlot;
import com.brandon3055.draconicevolution.api.capability.PropertyProvider;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(targets = "com.brandon3055.draconicevolution.inventory.ConfigurableItemMenu", remap = false)
public abstract class DraconicEquipmentConfigMenuMixin {
    /** Only stacks with a saved identity take part in duplicate identity resolution. */
    @WrapOperation(method = "<init>(ILnet/minecraft/world/entity/player/Inventory;Lcom/brandon3055/brandonscore/inventory/PlayerSlot;)V",
            at = @At(value = "INVOKE",
                    target = "Lcom/brandon3055/draconicevolution/api/capability/IdentityProvider;resolveDuplicateIdentities(Ljava/util/stream/Stream;Lnet/minecraft/core/HolderLookup$Provider;)V"))
    private void amm$onlyCheckSavedIdentities(Stream<ItemStack> stacks,
            HolderLookup.Provider registries, Operation<Void> original) {
        // Filtering the stream means stacks without a saved identity are neither compared nor
        // changed by the resolution.
        original.call(stacks.filter(DraconicEquipmentState::hasSavedIdentity), registries);
    }

    /** Activates the initially selected stack on the server side. */
    @WrapOperation(method = "<init>(ILnet/minecraft/world/entity/player/Inventory;Lcom/brandon3055/brandonscore/inventory/PlayerSlot;)V",
            at = @At(value = "INVOKE", target = "Lcom/brandon3055/brandonscore/inventory/PlayerSlot;getStackInSlot(Lnet/minecraft/world/entity/player/Player;)Lnet/minecraft/world/item/ItemStack;",ordinal = 0))
    private ItemStack amm$activateInitialSelection(PlayerSlot slot, Player player,
            Operation<ItemStack> original) {
        // `ordinal = 0` limits this to the first slot read in the constructor.
        ItemStack stack = original.call(slot, player);
        // On the server, the stack returned by `activateSelection` replaces the slot's stack for
        // the rest of the constructor.
        return player.level().isClientSide ? stack :
                DraconicEquipmentState.activateSelection(stack);
    }

    /** Persists the clicked selection's identity on the server side. */
    @WrapOperation(method = "clicked", at = @At(value = "INVOKE",
            target = "Lcom/brandon3055/draconicevolution/api/capability/PropertyProvider;getIdentity()Ljava/util/UUID;"))
    private UUID amm$activateClickedSelection(PropertyProvider provider,
            Operation<UUID> original, int index, int button, ClickType type, Player player) {
        // The identity is returned unchanged, so the menu's own click handling continues as
        // before. Persisting it is only a side effect. The trailing parameters are the arguments
        // of `clicked`, captured for the side check.
        UUID identity = original.call(provider);
        if (!player.level().isClientSide) {
            DraconicEquipmentState.persistSelection(provider, identity);
        }
        return identity;
    }
}
