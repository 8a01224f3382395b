// Stand-in for mezz.jei.api.gui.ingredient.IRecipeSlotsView (skeleton: members are added from the mod's callers).
package mezz.jei.api.gui.ingredient;

public class IRecipeSlotsView {
}
