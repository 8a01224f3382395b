// Stand-in for JEI's IJeiHelpers: access to the GUI helper.
package mezz.jei.api.helpers;

public class IJeiHelpers {
    private final IGuiHelper guiHelper;

    public IJeiHelpers() {
        this(new IGuiHelper());
    }

    public IJeiHelpers(IGuiHelper guiHelper) {
        this.guiHelper = guiHelper;
    }

    public IGuiHelper getGuiHelper() {
        return guiHelper;
    }
}
