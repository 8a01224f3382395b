// Stand-in for JEI's IRecipeExtrasBuilder: hands a category the laid-out slots and keeps its extras.
// Widgets, slotted widgets, event listeners and input handlers are read back with the getters.
package mezz.jei.api.gui.widgets;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.ingredient.IRecipeSlotDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotDrawablesView;
import mezz.jei.api.gui.inputs.IJeiGuiEventListener;
import mezz.jei.api.gui.inputs.IJeiInputHandler;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.category.IRecipeCategory;

/**
 * Only records what the category adds; here no widget is drawn, and no listener or handler
 * receives input.
 */
public class IRecipeExtrasBuilder {
    private final IRecipeSlotDrawablesView slots;
    private final List<IRecipeWidget> widgets = new ArrayList<>();
    private final Map<ISlottedRecipeWidget, List<IRecipeSlotDrawable>> slottedWidgets = new LinkedHashMap<>();
    private final List<IJeiGuiEventListener> listeners = new ArrayList<>();
    private final List<IJeiInputHandler> inputHandlers = new ArrayList<>();

    /**
     * The slots are copied once here, so the layout must already hold them; slots added later
     * never appear.
     */
    public IRecipeExtrasBuilder(IRecipeLayoutBuilder layout) {
        this.slots = layout.getDrawablesView();
    }

    public IRecipeSlotDrawablesView getRecipeSlots() {
        return slots;
    }

    public void addWidget(IRecipeWidget widget) {
        widgets.add(widget);
    }

    public void addSlottedWidget(ISlottedRecipeWidget widget, List<IRecipeSlotDrawable> ownedSlots) {
        slottedWidgets.put(widget, List.copyOf(ownedSlots));
    }

    public void addGuiEventListener(IJeiGuiEventListener listener) {
        listeners.add(listener);
    }

    public void addInputHandler(IJeiInputHandler handler) {
        inputHandlers.add(handler);
    }

    // --- stand-in-only ---

    /** Runs the category's createRecipeExtras over a layout already set up for the recipe. */
    public static <T> IRecipeExtrasBuilder setUp(IRecipeCategory<T> category, IRecipeLayoutBuilder layout, T recipe,
            IFocusGroup focuses) {
        IRecipeExtrasBuilder extras = new IRecipeExtrasBuilder(layout);
        category.createRecipeExtras(extras, recipe, focuses);
        return extras;
    }

    public List<IRecipeWidget> getWidgets() {
        return List.copyOf(widgets);
    }

    /** Each slotted widget with the slots handed to it. */
    public Map<ISlottedRecipeWidget, List<IRecipeSlotDrawable>> getSlottedWidgets() {
        return Map.copyOf(slottedWidgets);
    }

    public List<IJeiGuiEventListener> getGuiEventListeners() {
        return List.copyOf(listeners);
    }

    public List<IJeiInputHandler> getInputHandlers() {
        return List.copyOf(inputHandlers);
    }
}
