/*
 * Makes the brewing pattern transfer work in ae2wtlib's wireless encoding terminal menu. It
 * declares WETMenu as its container and passes every call through to a
 * BrewingPatternTransferHandler. The plugin calls register only when ae2wtlib is loaded, so this
 * class and its WETMenu references are not loaded otherwise.
 */
package com.zendetor.integration.jei;

import com.zendetor.brewing.BrewingRecipes;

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
final class BrewingWirelessPatternTransfer implements IRecipeTransferHandler<WETMenu, BrewingRecipes.Entry> {
    /**
     * Does the checking and encoding; this class only supplies the container class and menu type.
     */
    private final BrewingPatternTransferHandler delegate;

    /**
     * Private, so the only instance is the one created in register.
     */
    private BrewingWirelessPatternTransfer(IRecipeTransferHandlerHelper helper) {
        delegate = new BrewingPatternTransferHandler(helper);
    }

    /**
     * Registers under the brewing recipe type, using JEI's transfer helper for the delegate's
     * errors.
     */
    static void register(IRecipeTransferRegistration registration) {
        registration.addRecipeTransferHandler(new BrewingWirelessPatternTransfer(
                registration.getTransferHelper()), BrewingJeiPlugin.TYPE);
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
    public RecipeType<BrewingRecipes.Entry> getRecipeType() {
        return BrewingJeiPlugin.TYPE;
    }

    @Override
    @Nullable
    public IRecipeTransferError transferRecipe(
            WETMenu menu, BrewingRecipes.Entry recipe, IRecipeSlotsView slots,
            Player player, boolean maxTransfer, boolean doTransfer) {
        // Forwards every argument unchanged, including doTransfer, so dry runs and real transfers
        // behave exactly as in the base handler. Passing WETMenu as the delegate's menu compiles
        // only because WETMenu is a PatternEncodingTermMenu.
        return delegate.transferRecipe(
                menu, recipe, slots, player, maxTransfer, doTransfer);
    }
}
