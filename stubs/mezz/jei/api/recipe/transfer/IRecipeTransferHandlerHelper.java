// Stand-in for mezz.jei.api.recipe.transfer.IRecipeTransferHandlerHelper (skeleton: members are added from the mod's callers).
package mezz.jei.api.recipe.transfer;

public class IRecipeTransferHandlerHelper {
}
