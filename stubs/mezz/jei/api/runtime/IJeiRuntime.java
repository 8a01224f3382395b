// Stand-in for JEI's IJeiRuntime: bookmarks, ingredients, recipe screen, helpers and transfer handlers.
package mezz.jei.api.runtime;

import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.transfer.IRecipeTransferManager;
import mezz.jei.api.registration.IRecipeTransferRegistration;

public class IJeiRuntime {
    private final IJeiHelpers helpers;
    private final IRecipeTransferManager transferManager;
    private final IBookmarkManager bookmarks = new IBookmarkManager();
    private final IIngredientManager ingredients = new IIngredientManager();
    private final IRecipesGui recipesGui = new IRecipesGui();

    public IJeiRuntime(IJeiHelpers helpers, IRecipeTransferRegistration transfers) {
        this.helpers = helpers;
        this.transferManager = new IRecipeTransferManager(transfers);
    }

    public IJeiHelpers getJeiHelpers() {
        return helpers;
    }

    public IBookmarkManager getBookmarkManager() {
        return bookmarks;
    }

    public IIngredientManager getIngredientManager() {
        return ingredients;
    }

    public IRecipesGui getRecipesGui() {
        return recipesGui;
    }

    public IRecipeTransferManager getRecipeTransferManager() {
        return transferManager;
    }
}
