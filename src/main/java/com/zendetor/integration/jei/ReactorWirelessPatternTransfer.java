/*
 * Makes reactor recipes transferable into the ae2wtlib wireless encoding terminal menu. Every
 * transfer call is forwarded to a ReactorPatternTransferHandler with doTransfer passed through
 * unchanged, so unlike the Tianshu handler, nothing is cleared or reset before encoding.
 */
package com.zendetor.integration.jei;

import de.mari_023.ae2wtlib.wet.WETMenu;

import java.util.Optional;

import javax.annotation.ParametersAreNonnullByDefault;

import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandler;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandlerHelper;
import mezz.jei.api.registration.IRecipeTransferRegistration;

import net.minecraft.MethodsReturnNonnullByDefault;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;

import org.jetbrains.annotations.Nullable;

/**
 * Transfer handler for the wireless encoding terminal menu, delegating to
 * {@link ReactorPatternTransferHandler}.
 */
@ParametersAreNonnullByDefault
@MethodsReturnNonnullByDefault
final class ReactorWirelessPatternTransfer implements IRecipeTransferHandler<WETMenu, ReactorProcessingJeiRecipe> {
    private final ReactorPatternTransferHandler delegate;

    /**
     * The constructor is private, so register is the only way to create and install this handler.
     */
    private ReactorWirelessPatternTransfer(IRecipeTransferHandlerHelper helper) {
        this.delegate = new ReactorPatternTransferHandler(helper);
    }

    static void register(IRecipeTransferRegistration registration) {
        registration.addRecipeTransferHandler(
                new ReactorWirelessPatternTransfer(registration.getTransferHelper()),
                ReactorJeiPlugin.PROCESSING_TYPE);
    }

    @Override
    public Class<WETMenu> getContainerClass() {
        return WETMenu.class;
    }

    @Override
    public Optional<MenuType<WETMenu>> getMenuType() {
        return Optional.of(WETMenu.TYPE);
    }

    @Override
    public RecipeType<ReactorProcessingJeiRecipe> getRecipeType() {
        return ReactorJeiPlugin.PROCESSING_TYPE;
    }

    @Override
    @Nullable
    public IRecipeTransferError transferRecipe(
            WETMenu container,
            ReactorProcessingJeiRecipe recipe,
            IRecipeSlotsView recipeSlots,
            Player player,
            boolean maxTransfer,
            boolean doTransfer) {
        // WETMenu is passed where the delegate expects a PatternEncodingTermMenu, so it must be a
        // subtype of it. Both dry runs and real transfers go through this single call.
        return delegate.transferRecipe(container, recipe, recipeSlots, player, maxTransfer, doTransfer);
    }
}
