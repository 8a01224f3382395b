// Stand-in for mezz.jei.api.recipe.transfer.IRecipeTransferHandler (skeleton: members are added from the mod's callers).
package mezz.jei.api.recipe.transfer;

public interface IRecipeTransferHandler<T, U> {
}
