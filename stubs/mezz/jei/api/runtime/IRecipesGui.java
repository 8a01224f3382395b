// Stand-in for JEI's IRecipesGui: the recipe screen; keeps what it was last asked to show.
// Read back with getShownTypes / getShownFocuses.
package mezz.jei.api.runtime;

import java.util.List;
import java.util.Optional;

import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.RecipeType;

import net.minecraft.client.gui.screens.Screen;

public class IRecipesGui {
    private List<RecipeType<?>> shownTypes = List.of();
    private List<IFocus<?>> shownFocuses = List.of();
    private Screen parentScreen;

    /**
     * showTypes and show only record the request here; JEI opens its recipe screen for it.
     */
    public void showTypes(List<RecipeType<?>> types) {
        shownTypes = List.copyOf(types);
        shownFocuses = List.of();
    }

    public void show(List<IFocus<?>> focuses) {
        shownFocuses = List.copyOf(focuses);
        shownTypes = List.of();
    }

    public Optional<Screen> getParentScreen() {
        return Optional.ofNullable(parentScreen);
    }

    // --- stand-in-only ---

    public void setParentScreen(Screen screen) {
        parentScreen = screen;
    }

    public List<RecipeType<?>> getShownTypes() {
        return shownTypes;
    }

    public List<IFocus<?>> getShownFocuses() {
        return shownFocuses;
    }
}
