/*
 * Registers a JEI transfer handler that lets Factory processing recipes fill AE2WTLib's wireless
 * pattern encoding terminal (WETMenu), passing every transfer unchanged to the shared
 * FactoryPatternTransferHandler.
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

/** Fills AE2WTLib's wireless pattern encoding terminal from the Factory's JEI recipes. */
@ParametersAreNonnullByDefault
@MethodsReturnNonnullByDefault
final class FactoryWirelessPatternTransfer implements IRecipeTransferHandler<WETMenu, FactoryProcessingJeiRecipe> {

    /**
     * Does all checking and slot filling; this class only adds the menu class and type that JEI
     * matches on.
     */
    private final FactoryPatternTransferHandler delegate;

    private FactoryWirelessPatternTransfer(IRecipeTransferHandlerHelper helper) {
        this.delegate = new FactoryPatternTransferHandler(helper);
    }

    static void register(IRecipeTransferRegistration registration) {
        registration.addRecipeTransferHandler(new FactoryWirelessPatternTransfer(registration.getTransferHelper()),
                FactoryJeiPlugin.PROCESSING_TYPE);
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
    public RecipeType<FactoryProcessingJeiRecipe> getRecipeType() {
        return FactoryJeiPlugin.PROCESSING_TYPE;
    }

    @Override
    public @Nullable IRecipeTransferError transferRecipe(WETMenu menu, FactoryProcessingJeiRecipe recipe,
            IRecipeSlotsView slots, Player player, boolean maxTransfer, boolean doTransfer) {
        // Check-only and real transfers both go straight to the delegate, with no reset or cleanup
        // step in between.
        return delegate.transferRecipe(menu, recipe, slots, player, maxTransfer, doTransfer);
    }
}
