/*
 * Turns an energizing recipe into a processing pattern in AE2's pattern encoding terminal. inputs
 * builds one list per ingredient, holding every non-empty alternative at count 1. outputs builds
 * one stack with the recipe output's count. transferRecipe rejects invalid recipes and recipes
 * that need more slots than the menu has, and encodes only when JEI asks for a real transfer. A
 * null return means success. The static helpers are public, and the Tianshu handler reuses this
 * class through delegation.
 */
package com.zendetor.integration.jei;

import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;
import appeng.integration.modules.itemlists.EncodingHelper;
import appeng.menu.me.items.PatternEncodingTermMenu;

import com.zendetor.energizing.EnergizingRecipes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.ParametersAreNonnullByDefault;

import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandler;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandlerHelper;

import net.minecraft.MethodsReturnNonnullByDefault;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.crafting.Ingredient;

import org.jetbrains.annotations.Nullable;

@ParametersAreNonnullByDefault
@MethodsReturnNonnullByDefault
public final class EnergizingPatternTransferHandler implements IRecipeTransferHandler<PatternEncodingTermMenu, EnergizingRecipes.Entry> {
    /**
     * JEI supplies this helper; it is used only to build the internal error results.
     */
    private final IRecipeTransferHandlerHelper helper;

    public EnergizingPatternTransferHandler(IRecipeTransferHandlerHelper helper) {
        this.helper = helper;
    }

    @Override
    public Class<PatternEncodingTermMenu> getContainerClass() {
        return PatternEncodingTermMenu.class;
    }

    @Override
    public Optional<MenuType<PatternEncodingTermMenu>> getMenuType() {
        return Optional.of(PatternEncodingTermMenu.TYPE);
    }

    @Override
    public RecipeType<EnergizingRecipes.Entry> getRecipeType() {
        return EnergizingJeiPlugin.TYPE;
    }

    /**
     * The result has as many lists as the recipe has ingredients, in the same order. An ingredient
     * whose stacks are all empty still gives a list, but an empty one. requireNonNull throws if
     * AEItemKey.of returns null for a stack.
     */
    public static List<List<GenericStack>> inputs(EnergizingRecipes.Entry recipe) {
        List<List<GenericStack>> result = new ArrayList<>();
        for (Ingredient ingredient : recipe.ingredients()) {
            result.add(Arrays.stream(ingredient.getItems())
                    .filter(s -> !s.isEmpty())
                    .map(s -> new GenericStack(Objects.requireNonNull(AEItemKey.of(s)), 1))
                    .toList());
        }
        return result;
    }

    public static List<GenericStack> outputs(EnergizingRecipes.Entry recipe) {
        // Keeps the output's stack size: an output stack of 2 is encoded with amount 2.
        return List.of(new GenericStack(Objects.requireNonNull(AEItemKey.of(recipe.output())), recipe.output().getCount()));
    }

    @Override
    @Nullable
    public IRecipeTransferError transferRecipe(PatternEncodingTermMenu menu, EnergizingRecipes.Entry recipe, IRecipeSlotsView slots, Player player, boolean maxTransfer,
                                               boolean doTransfer) {
        // Invalid recipes can't be encoded.
        if (!EnergizingRecipes.valid(recipe)) {
            // Recipes rejected by EnergizingRecipes.valid are reported as an internal error, and
            // nothing is encoded.
            return helper.createInternalError();
        }
        List<List<GenericStack>> inputs = inputs(recipe);
        List<GenericStack> outputs = outputs(recipe);
        // A recipe with more ingredient lists than the menu's processing input slots, or more
        // outputs than its output slots, cannot fit and gets an internal error.
        if (inputs.size() > menu.getProcessingInputSlots().length || outputs.size() > menu.getProcessingOutputSlots().length) {
            return helper.createInternalError();
        }
        // When doTransfer is false, JEI is only checking whether the transfer is possible; the
        // method reaches null without touching the menu.
        if (doTransfer) {
            EncodingHelper.encodeProcessingRecipe(menu, inputs, outputs);
        }
        return null;
    }
}
