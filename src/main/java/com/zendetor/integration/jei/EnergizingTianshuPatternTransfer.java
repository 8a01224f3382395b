/*
 * Lets JEI encode energizing recipes into the Tianshu pattern encoding terminals from ae2lt. One
 * generic handler class is registered once for the standard Tianshu menu and, when ae2wtlib is
 * present, once more for the wireless Tianshu menu. Checking and encoding are passed to an
 * EnergizingPatternTransferHandler. transferRecipe runs that check first, and only when it passes
 * and a real transfer is asked for does it clear the Tianshu transfer context, reset the
 * processing encoding and then encode.
 */
package com.zendetor.integration.jei;

import com.zendetor.energizing.EnergizingRecipes;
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
final class EnergizingTianshuPatternTransfer<M extends TianshuPatternEncodingTermMenu> implements IRecipeTransferHandler<M, EnergizingRecipes.Entry> {
    /**
     * JEI uses the class and menu type to choose which open menus this handler applies to.
     */
    private final Class<M> menuClass;
    private final MenuType<M> menuType;
    /**
     * Does the validity and slot-count checks and the actual encoding.
     */
    private final EnergizingPatternTransferHandler delegate;

    /**
     * The constructor is private, so instances are made only by register and Wireless.register.
     */
    private EnergizingTianshuPatternTransfer(Class<M> menuClass, MenuType<M> menuType, IRecipeTransferHandlerHelper helper) {
        this.menuClass = menuClass;
        this.menuType = menuType;
        this.delegate = new EnergizingPatternTransferHandler(helper);
    }

    /** Registers the Tianshu terminal handler, and the wireless one when ae2wtlib is present. */
    static void register(IRecipeTransferRegistration registration) {
        registration.addRecipeTransferHandler(new EnergizingTianshuPatternTransfer<>(TianshuPatternEncodingTermMenu.class,
                TianshuPatternEncodingTermMenu.TYPE, registration.getTransferHelper()), EnergizingJeiPlugin.TYPE);
        // The wireless menu is referenced only from the nested class, so it is loaded
        // only when ae2wtlib is present.
        if (ModList.get().isLoaded("ae2wtlib_api") || ModList.get().isLoaded("ae2wtlib")) {
            // Either ae2wtlib_api or ae2wtlib being loaded is enough to register the wireless
            // variant.
            Wireless.register(registration);
        }
    }

    private static final class Wireless {
        static void register(IRecipeTransferRegistration registration) {
            // The same generic handler, here for TianshuWirelessPatternEncodingTermMenu.
            registration.addRecipeTransferHandler(new EnergizingTianshuPatternTransfer<>(TianshuWirelessPatternEncodingTermMenu.class,
                    TianshuWirelessPatternEncodingTermMenu.TYPE, registration.getTransferHelper()), EnergizingJeiPlugin.TYPE);
        }
    }

    @Override public Class<M> getContainerClass() { return menuClass; }
    @Override public Optional<MenuType<M>> getMenuType() { return Optional.of(menuType); }
    @Override public RecipeType<EnergizingRecipes.Entry> getRecipeType() { return EnergizingJeiPlugin.TYPE; }

    @Override
    @Nullable
    public IRecipeTransferError transferRecipe(M menu, EnergizingRecipes.Entry recipe, IRecipeSlotsView slots,
                                               Player player, boolean maxTransfer, boolean doTransfer) {
        // A check-only pass comes first, with doTransfer forced to false, so an invalid or
        // oversized recipe is found before the menu is changed.
        IRecipeTransferError error = delegate.transferRecipe(menu, recipe, slots, player, maxTransfer, false);
        // Any error, or a check-only request from JEI, ends here and leaves the menu unchanged.
        if (error != null || !doTransfer) {
            return error;
        }
        // Runs only after the check passes: the Tianshu transfer context is cleared and the
        // processing encoding is reset, and only then is the new pattern encoded.
        TianshuRecipeTransferContext.clear(menu);
        menu.resetProcessingEncoding();
        // The second delegate call repeats the checks and then writes the pattern into the menu.
        return delegate.transferRecipe(menu, recipe, slots, player, maxTransfer, true);
    }
}
