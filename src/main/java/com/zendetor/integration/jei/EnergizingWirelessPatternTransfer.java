/*
 * Wires energizing recipes into JEI's recipe transfer for the wireless terminal menu from the
 * ae2wtlib library. The handler names the menu class, menu type and recipe type it covers, and
 * passes every actual transfer to an EnergizingPatternTransferHandler built from JEI's transfer
 * helper. JEI calls register while it registers transfer handlers.
 */
package com.zendetor.integration.jei;

import com.zendetor.energizing.EnergizingRecipes;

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

@ParametersAreNonnullByDefault
@MethodsReturnNonnullByDefault
final class EnergizingWirelessPatternTransfer implements IRecipeTransferHandler<WETMenu, EnergizingRecipes.Entry> {
    /**
     * Holds the shared energizing transfer logic, so this class only adds the wireless menu
     * binding.
     */
    private final EnergizingPatternTransferHandler delegate;

    private EnergizingWirelessPatternTransfer(IRecipeTransferHandlerHelper helper) {
        this.delegate = new EnergizingPatternTransferHandler(helper);
    }

    /**
     * Gets the transfer helper from the same registration, so the delegate is built once per
     * registration pass.
     */
    static void register(IRecipeTransferRegistration registration) {
        registration.addRecipeTransferHandler(
                new EnergizingWirelessPatternTransfer(registration.getTransferHelper()),
                EnergizingJeiPlugin.TYPE);
    }

    @Override
    public Class<WETMenu> getContainerClass() {
        return WETMenu.class;
    }

    @Override
    public Optional<MenuType<WETMenu>> getMenuType() {
        // Gives JEI the exact menu type as well as the class, so it matches only this registered
        // menu.
        return Optional.of(WETMenu.TYPE);
    }

    @Override
    public RecipeType<EnergizingRecipes.Entry> getRecipeType() {
        return EnergizingJeiPlugin.TYPE;
    }

    @Override
    public @Nullable IRecipeTransferError transferRecipe(WETMenu menu,
                                                         EnergizingRecipes.Entry recipe,
                                                         IRecipeSlotsView slots,
                                                         Player player,
                                                         boolean maxTransfer,
                                                         boolean doTransfer) {
        // Passes every argument through unchanged, so any error or null result comes only from the
        // delegate.
        return delegate.transferRecipe(menu, recipe, slots, player, maxTransfer, doTransfer);
    }
}
