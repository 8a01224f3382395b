// Stand-in for mezz.jei.api.gui.widgets.IRecipeExtrasBuilder (skeleton: members are added from the mod's callers).
package mezz.jei.api.gui.widgets;

public class IRecipeExtrasBuilder {
}
