// Stand-in for mezz.jei.api.gui.builder.IRecipeSlotBuilder (skeleton: members are added from the mod's callers).
package mezz.jei.api.gui.builder;

public class IRecipeSlotBuilder {
}
