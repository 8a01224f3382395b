/*
 * Registers reactor recipe transfer handlers for the Tianshu encoding terminal and, when ae2wtlib
 * or its API is loaded, for the wireless Tianshu terminal. Each instance holds the menu class and
 * type it reports to JEI and wraps its own ReactorPatternTransferHandler. That delegate does all
 * validation and encoding.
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

/**
 * Transfer handler for the Tianshu pattern encoding terminals. The transfer is
 * simulated first; only when it succeeds are the Tianshu transfer context and
 * the processing encoding reset before the recipe is encoded.
 */
@ParametersAreNonnullByDefault
@MethodsReturnNonnullByDefault
final class ReactorTianshuPatternTransfer<M extends TianshuPatternEncodingTermMenu>
        implements IRecipeTransferHandler<M, ReactorProcessingJeiRecipe> {
    private final Class<M> menuClass;
    private final MenuType<M> menuType;
    /**
     * delegate.transferRecipe accepts the menu type M, so both Tianshu menus must be
     * PatternEncodingTermMenu subtypes.
     */
    private final ReactorPatternTransferHandler delegate;

    private ReactorTianshuPatternTransfer(
            Class<M> menuClass,
            MenuType<M> menuType,
            IRecipeTransferHandlerHelper helper) {
        this.menuClass = menuClass;
        this.menuType = menuType;
        this.delegate = new ReactorPatternTransferHandler(helper);
    }

    static void register(IRecipeTransferRegistration registration) {
        registration.addRecipeTransferHandler(
                new ReactorTianshuPatternTransfer<>(
                        TianshuPatternEncodingTermMenu.class,
                        TianshuPatternEncodingTermMenu.TYPE,
                        registration.getTransferHelper()),
                ReactorJeiPlugin.PROCESSING_TYPE);

        // Either mod id enables the wireless handler. The wireless menu class is referenced only
        // from the nested class, which is used only in this branch.
        if (ModList.get().isLoaded("ae2wtlib_api") || ModList.get().isLoaded("ae2wtlib")) {
            Wireless.register(registration);
        }
    }

    private static final class Wireless {
        static void register(IRecipeTransferRegistration registration) {
            registration.addRecipeTransferHandler(
                    new ReactorTianshuPatternTransfer<>(
                            TianshuWirelessPatternEncodingTermMenu.class,
                            TianshuWirelessPatternEncodingTermMenu.TYPE,
                            registration.getTransferHelper()),
                    ReactorJeiPlugin.PROCESSING_TYPE);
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
    public RecipeType<ReactorProcessingJeiRecipe> getRecipeType() {
        return ReactorJeiPlugin.PROCESSING_TYPE;
    }

    @Override
    @Nullable
    public IRecipeTransferError transferRecipe(
            M container,
            ReactorProcessingJeiRecipe recipe,
            IRecipeSlotsView recipeSlots,
            Player player,
            boolean maxTransfer,
            boolean doTransfer) {
        // The delegate is always called in check-only mode first. An error, or a request that only
        // checks, is returned here with the menu untouched.
        var error = delegate.transferRecipe(container, recipe, recipeSlots, player, maxTransfer, false);
        if (error != null || !doTransfer) return error;

        // The context is cleared and the encoding reset only after a successful check, so a failed
        // transfer leaves the current encoding as it was.
        TianshuRecipeTransferContext.clear(container);
        container.resetProcessingEncoding();
        // This second call repeats the checks against the reset menu, then encodes, and its result
        // is what JEI receives.
        return delegate.transferRecipe(container, recipe, recipeSlots, player, maxTransfer, true);
    }
}
