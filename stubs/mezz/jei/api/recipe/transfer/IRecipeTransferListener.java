// Stand-in for JEI's IRecipeTransferListener: told before each recipe transfer JEI runs.
package mezz.jei.api.recipe.transfer;

public interface IRecipeTransferListener {
    default void beforeRecipeTransfer(IRecipeTransferContext<?, ?> context) {
    }
}
