/*
 * Wraps the InscriberRecipes.getRecipes call inside the insert filter of AE2's inscriber block
 * entity. When the owning inscriber is a ParallelInscriberBlockEntity, the recipes used to decide
 * whether an item may be inserted are narrowed by ParallelInscriberRecipes.filter, using the
 * machine's processing rules for the level. Ordinary inscribers see the full recipe list.
 */
package com.zendetor.mixin;

import appeng.blockentity.misc.InscriberBlockEntity;
import appeng.recipes.handlers.InscriberRecipe;

import com.zendetor.ParallelInscriberBlockEntity;
import com.zendetor.inscriber.ParallelInscriberRecipes;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/** Filters the recipes the insert check sees by the parallel inscriber's processing rules. */
@Mixin(targets = "appeng.blockentity.misc.InscriberBlockEntity$BaseFilter",
        remap = false)
public abstract class ParallelInscriberFilterMixin {
    /**
     * Shadows the inner filter's reference to its enclosing InscriberBlockEntity, which is how the
     * filter finds the machine it guards.
     */
    @Shadow @Final private InscriberBlockEntity this$0;

    @WrapOperation(method = "allowInsert",
            at = @At(value = "INVOKE",
                    target = "Lappeng/blockentity/misc/InscriberRecipes;"
                            + "getRecipes(Lnet/minecraft/world/level/Level;)"
                            + "Ljava/lang/Iterable;"))
    private Iterable<RecipeHolder<InscriberRecipe>> amm$machineRecipes(
            Level level,
            Operation<Iterable<RecipeHolder<InscriberRecipe>>> original) {
        var recipes = original.call(level);
        // The processing rules are fetched again on every insert check, so the filter always
        // reflects the machine's current rules.
        return this$0 instanceof ParallelInscriberBlockEntity machine
                ? ParallelInscriberRecipes.filter(
                        level, machine.processingRules(level), recipes)
                : recipes;
    }
}
