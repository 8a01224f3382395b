/*
 * Restores stored genes on a bee offspring spawned from a marked spawn egg. It wraps the call that
 * adds the new entity to the world inside SpawnEggItem.spawnOffspringFromSpawnEgg. When the entity
 * is a Bee, Productive Bees is loaded and the egg's custom data sets the ae2mm_gene_bank flag,
 * ProductiveGeneBank restores the egg's genes onto the bee first. The original add runs in every
 * case.
 */
package com.zendetor.mixin;

import com.zendetor.genebank.ProductiveGeneBank;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Bee;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Restores stored genes on bees spawned as offspring from a gene bank spawn egg. */
@Mixin(SpawnEggItem.class)
public abstract class GeneBankSpawnEggMixin {
    /**
     * The parameters after original are the target method's own arguments, which WrapOperation
     * passes in so the egg stack can be read here.
     */
    @WrapOperation(method = "spawnOffspringFromSpawnEgg", at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/server/level/ServerLevel;addFreshEntityWithPassengers(Lnet/minecraft/world/entity/Entity;)V"))
    private void ae2mm$restoreOffspringGenes(
            ServerLevel world,
            Entity entity,
            Operation<Void> original,
            Player player,
            Mob parent,
            EntityType<?> type,
            ServerLevel level,
            Vec3 pos,
            ItemStack egg) {
        // The mod check comes before any ProductiveGeneBank call, so those classes are touched
        // only when productivebees is loaded. An egg with no custom data falls back to
        // CustomData.EMPTY, whose tag lacks the flag, so getBoolean yields false.
        if (entity instanceof Bee bee && ModList.get().isLoaded("productivebees")
                && egg.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                        .copyTag()
                        .getBoolean("ae2mm_gene_bank")) {
            ProductiveGeneBank.restoreOffspringGenes(egg, bee);
        }
        // This always runs, after the restore, so the genes are already set when the bee joins the
        // world.
        original.call(world, entity);
    }
}
