// Stand-in for mezz.jei.api.gui.widgets.ISlottedRecipeWidget (skeleton: members are added from the mod's callers).
package mezz.jei.api.gui.widgets;

public interface ISlottedRecipeWidget {
}
