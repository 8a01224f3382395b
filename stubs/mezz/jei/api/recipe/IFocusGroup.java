// Stand-in for JEI's IFocusGroup: the focuses a recipe view was opened with (often none).
package mezz.jei.api.recipe;

import java.util.List;

public class IFocusGroup {
    public static final IFocusGroup EMPTY = new IFocusGroup(List.of());

    private final List<IFocus<?>> focuses;

    public IFocusGroup(List<IFocus<?>> focuses) {
        this.focuses = List.copyOf(focuses);
    }

    public List<IFocus<?>> getAllFocuses() {
        return focuses;
    }
}
