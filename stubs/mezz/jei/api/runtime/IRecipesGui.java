// Stand-in for mezz.jei.api.runtime.IRecipesGui (skeleton: members are added from the mod's callers).
package mezz.jei.api.runtime;

public class IRecipesGui {
}
