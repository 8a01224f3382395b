// Stand-in for JEI's IDrawableAnimated: a drawable revealed from one side over a tick cycle.
package mezz.jei.api.gui.drawable;

public interface IDrawableAnimated extends IDrawable {
    enum StartDirection {
        TOP, BOTTOM, LEFT, RIGHT
    }
}
