/*
 * Connects the Factory's JEI processing recipes to Tianshu pattern encoding terminals. register
 * always adds a handler for the wired menu, and adds one for the wireless menu through the nested
 * Wireless class only when ae2wtlib or its API mod is loaded. transferRecipe first runs the shared
 * FactoryPatternTransferHandler as a check-only pass. Only after that check passes on a real
 * transfer does it clear pending Tianshu state, reset the processing encoding and run the delegate
 * for real.
 */
package com.zendetor.integration.jei;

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

/** Fills a Tianshu processing pattern terminal from the Factory's JEI recipes. */
@ParametersAreNonnullByDefault
@MethodsReturnNonnullByDefault
final class FactoryTianshuPatternTransfer<M extends TianshuPatternEncodingTermMenu>
        implements IRecipeTransferHandler<M, FactoryProcessingJeiRecipe> {

    /**
     * The menu class and type are per instance, so one generic class serves both the wired and the
     * wireless terminal.
     */
    private final Class<M> menuClass;
    private final MenuType<M> menuType;
    /**
     * All slot checking and filling is done by this shared handler, which is also used for other
     * terminals.
     */
    private final FactoryPatternTransferHandler delegate;

    private FactoryTianshuPatternTransfer(Class<M> menuClass, MenuType<M> menuType,
            IRecipeTransferHandlerHelper helper) {
        this.menuClass = menuClass;
        this.menuType = menuType;
        this.delegate = new FactoryPatternTransferHandler(helper);
    }

    static void register(IRecipeTransferRegistration registration) {
        registration.addRecipeTransferHandler(new FactoryTianshuPatternTransfer<>(
                TianshuPatternEncodingTermMenu.class,
                TianshuPatternEncodingTermMenu.TYPE,
                registration.getTransferHelper()), FactoryJeiPlugin.PROCESSING_TYPE);
        // The wireless menu class is referenced only inside Wireless, which is reached only when
        // one of these mods is present.
        if (ModList.get().isLoaded("ae2wtlib_api")
                || ModList.get().isLoaded("ae2wtlib")) {
            Wireless.register(registration);
        }
    }

    private static final class Wireless {
        static void register(IRecipeTransferRegistration registration) {
            registration.addRecipeTransferHandler(new FactoryTianshuPatternTransfer<>(
                    TianshuWirelessPatternEncodingTermMenu.class,
                    TianshuWirelessPatternEncodingTermMenu.TYPE,
                    registration.getTransferHelper()), FactoryJeiPlugin.PROCESSING_TYPE);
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
    public RecipeType<FactoryProcessingJeiRecipe> getRecipeType() {
        return FactoryJeiPlugin.PROCESSING_TYPE;
    }

    @Override
    public @Nullable IRecipeTransferError transferRecipe(M menu, FactoryProcessingJeiRecipe recipe,
            IRecipeSlotsView slots, Player player, boolean maxTransfer, boolean doTransfer) {
        // The check-only pass touches no menu state; any error it returns goes straight back, as
        // does a successful result when JEI asked only for validation.
        IRecipeTransferError preflight = delegate.transferRecipe(menu, recipe, slots, player,
                maxTransfer, false);
        if (preflight != null || !doTransfer) {
            return preflight;
        }

        // Drop any pending Tianshu transfer state and start a fresh processing encoding.
        TianshuRecipeTransferContext.clear(menu);
        // Clearing and resetting happen only after the check has succeeded, so a refused transfer
        // leaves the terminal's current encoding untouched.
        menu.resetProcessingEncoding();

        return delegate.transferRecipe(menu, recipe, slots, player, maxTransfer, true);
    }
}
