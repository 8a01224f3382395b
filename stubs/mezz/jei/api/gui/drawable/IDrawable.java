// Stand-in for mezz.jei.api.gui.drawable.IDrawable (skeleton: members are added from the mod's callers).
package mezz.jei.api.gui.drawable;

public class IDrawable {
}
