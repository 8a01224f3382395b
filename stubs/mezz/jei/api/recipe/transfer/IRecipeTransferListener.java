// Stand-in for mezz.jei.api.recipe.transfer.IRecipeTransferListener (skeleton: members are added from the mod's callers).
package mezz.jei.api.recipe.transfer;

public class IRecipeTransferListener {
}
