// Stand-in for mezz.jei.api.recipe.IFocusFactory (skeleton: members are added from the mod's callers).
package mezz.jei.api.recipe;

public class IFocusFactory {
}
