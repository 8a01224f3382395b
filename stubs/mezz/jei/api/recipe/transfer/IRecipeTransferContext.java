// Stand-in for JEI's IRecipeTransferContext: one transfer about to run (menu, recipe, type, shift flag).
package mezz.jei.api.recipe.transfer;

import mezz.jei.api.recipe.RecipeType;

import net.minecraft.world.inventory.AbstractContainerMenu;

public class IRecipeTransferContext<C extends AbstractContainerMenu, R> {
    private final C container;
    private final R recipe;
    private final RecipeType<R> recipeType;
    private final boolean maxTransfer;

    public IRecipeTransferContext(C container, R recipe, RecipeType<R> recipeType, boolean maxTransfer) {
        this.container = container;
        this.recipe = recipe;
        this.recipeType = recipeType;
        this.maxTransfer = maxTransfer;
    }

    public C getContainer() {
        return container;
    }

    public R getRecipe() {
        return recipe;
    }

    public RecipeType<R> getRecipeType() {
        return recipeType;
    }

    public boolean isMaxTransfer() {
        return maxTransfer;
    }
}
