// Stand-in for JEI's IGuiHandlerRegistration: keeps the container-screen handlers per screen class.
// Read back with getGuiContainerHandlers.
package mezz.jei.api.registration;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.gui.handlers.IGuiContainerHandler;

public class IGuiHandlerRegistration {
    /** Stand-in-only: one registered handler and the screen class it serves. */
    public record Entry(Class<?> guiClass, IGuiContainerHandler<?> handler) {
    }

    private final List<Entry> handlers = new ArrayList<>();

    public <T> void addGuiContainerHandler(Class<? extends T> guiClass, IGuiContainerHandler<T> handler) {
        handlers.add(new Entry(guiClass, handler));
    }

    // --- stand-in-only ---

    public List<Entry> getGuiContainerHandlers() {
        return List.copyOf(handlers);
    }

    /** The handlers whose screen class the given screen is an instance of. */
    @SuppressWarnings("unchecked")
    public <T> List<IGuiContainerHandler<T>> getGuiContainerHandlers(T screen) {
        return handlers.stream().filter(entry -> entry.guiClass().isInstance(screen))
                .map(entry -> (IGuiContainerHandler<T>) entry.handler()).toList();
    }
}
