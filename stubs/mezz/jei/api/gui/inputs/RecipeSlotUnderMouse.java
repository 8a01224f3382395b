// Stand-in for mezz.jei.api.gui.inputs.RecipeSlotUnderMouse (skeleton: members are added from the mod's callers).
package mezz.jei.api.gui.inputs;

public class RecipeSlotUnderMouse {
}
