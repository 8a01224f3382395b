/*
 * Adapts the brewing pattern transfer to ae2lt's Tianshu pattern encoding terminals, with one
 * handler instance for each menu class and menu type. register adds the handler for the regular
 * terminal and adds the wireless variant only when ae2wtlib or its API is loaded. transferRecipe
 * validates through a wrapped BrewingPatternTransferHandler. Then, only for a real transfer, it
 * clears ae2lt's transfer context and resets the processing encoding before the delegate writes
 * the pattern.
 */
package com.zendetor.integration.jei;

import com.zendetor.brewing.BrewingRecipes;
import com.moakiee.ae2lt.client.tianshu.TianshuRecipeTransferContext;
import com.moakiee.ae2lt.menu.TianshuPatternEncodingTermMenu;
import com.moakiee.ae2lt.menu.TianshuWirelessPatternEncodingTermMenu;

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
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

@ParametersAreNonnullByDefault
@MethodsReturnNonnullByDefault
final class BrewingTianshuPatternTransfer
        <M extends TianshuPatternEncodingTermMenu>
        implements IRecipeTransferHandler<M, BrewingRecipes.Entry> {
    /**
     * menuClass and menuType are what JEI matches against the open container, so the same code
     * serves both Tianshu menus.
     */
    private final Class<M> menuClass;
    private final MenuType<M> menuType;
    private final BrewingPatternTransferHandler delegate;

    /**
     * Private, so instances come only from the register methods.
     */
    private BrewingTianshuPatternTransfer(
            Class<M> menuClass, MenuType<M> menuType,
            IRecipeTransferHandlerHelper helper) {
        this.menuClass = menuClass;
        this.menuType = menuType;
        this.delegate = new BrewingPatternTransferHandler(helper);
    }

    static void register(IRecipeTransferRegistration r) {
        r.addRecipeTransferHandler(
                new BrewingTianshuPatternTransfer<>(
                        TianshuPatternEncodingTermMenu.class,
                        TianshuPatternEncodingTermMenu.TYPE,
                        r.getTransferHelper()),
                BrewingJeiPlugin.TYPE);
        // Stops unless either ae2wtlib or its API is loaded; only then is the wireless Tianshu
        // menu registered.
        if (!ModList.get().isLoaded("ae2wtlib_api")
                && !ModList.get().isLoaded("ae2wtlib"))
            return;
        Wireless.register(r);
    }

    /**
     * The wireless menu classes are referenced only inside this nested class, which the JVM loads
     * the first time its register runs, after the check above.
     */
    private static final class Wireless {
        static void register(IRecipeTransferRegistration r) {
            r.addRecipeTransferHandler(
                    new BrewingTianshuPatternTransfer<>(
                            TianshuWirelessPatternEncodingTermMenu.class,
                            TianshuWirelessPatternEncodingTermMenu.TYPE,
                            r.getTransferHelper()),
                    BrewingJeiPlugin.TYPE);
        }
    }

    @Override
    public Class<M> getContainerClass() {
        return menuClass;
    }

    @Override
    public Optional<MenuType<M>> getMenuType() {
        return Optional.of(menuType);
    }

    @Override
    public RecipeType<BrewingRecipes.Entry> getRecipeType() {
        return BrewingJeiPlugin.TYPE;
    }

    @Override
    @Nullable
    public IRecipeTransferError transferRecipe(
            M menu, BrewingRecipes.Entry r, IRecipeSlotsView v,
            Player player, boolean max, boolean go) {
        // Validate first so the terminal is only reset when the transfer can succeed
        IRecipeTransferError error = delegate.transferRecipe(
                menu, r, v, player, max, false);
        // Returns a validation error as is, and on a dry run returns the null result without
        // resetting the terminal.
        if (error != null || !go)
            return error;
        // Clears ae2lt's stored transfer context for this menu and resets its processing encoding,
        // so the brewing pattern is written into a terminal that has just been reset.
        TianshuRecipeTransferContext.clear(menu);
        menu.resetProcessingEncoding();
        // The delegate repeats its checks and, with go set to true, encodes the pattern.
        return delegate.transferRecipe(menu, r, v, player, max, true);
    }
}
