// Stand-in for mezz.jei.api.gui.drawable.IDrawableAnimated (skeleton: members are added from the mod's callers).
package mezz.jei.api.gui.drawable;

public class IDrawableAnimated {
    public static class StartDirection {
    }
}
